package sheet

typealias SheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog

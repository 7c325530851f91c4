package com.example.ui.theme

// The lower-camel names the screens read, one for each colour of the same name in Color.kt. They
// sit in their own file because in Color.kt both spellings would compile to the same JVM getter.
val freightWhitePrimary = FreightWhitePrimary
val freightOffWhite = FreightOffWhite
val lightBorder = LightBorder
val lightTextPrimary = LightTextPrimary
val lightTextSecondary = LightTextSecondary
val freightBlue = FreightBlue
val freightBlueContainer = FreightBlueContainer
val freightBlueBadge = FreightBlueBadge
val freightBlueLight = FreightBlueLight
val freightAmber = FreightAmber
val freightAmberText = FreightAmberText
val freightEmerald = FreightEmerald
val freightGreenSoft = FreightGreenSoft
val freightGreenText = FreightGreenText
val freightGreenAccent = FreightGreenAccent
val freightRed = FreightRed
val freightRedSoft = FreightRedSoft
val freightRedText = FreightRedText
val containerBadgeFg = ContainerBadgeFg
val acContainerBadgeFg = AcContainerBadgeFg

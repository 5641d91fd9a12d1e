package com.welsalia.rensaren.presentation.theme

import androidx.compose.material3.Typography

// Desktop typography: the Material 3 type scale. MobileTypography copies it and replaces each role.
val appTypography = Typography()

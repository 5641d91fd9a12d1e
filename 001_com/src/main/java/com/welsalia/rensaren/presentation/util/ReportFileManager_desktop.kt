/*
 * Gives a composable one ReportFileManager kept across recompositions.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberReportFileManager(): ReportFileManager = remember { ReportFileManager() }

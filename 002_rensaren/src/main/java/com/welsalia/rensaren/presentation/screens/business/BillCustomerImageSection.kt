/*
 * Shows a bill's customer image under a section header, loading bill.customerImage asynchronously
 * with Coil's AsyncImage. Content needs a ColumnScope context, so it must be called inside a
 * Column.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.welsalia.rensaren.presentation.components.AppSectionHeader

class BillCustomerImageSection(private val bill: com.welsalia.rensaren.data.model.BillModel) {

    context(_: androidx.compose.foundation.layout.ColumnScope)
    @Composable
    fun Content() {
    AppSectionHeader(title = "Customer Image")
    Spacer(Modifier.height(12.dp))
    // The image fills the width at a fixed 200 dp height with rounded corners. Fit scales the
    // whole image into that box without cropping, and CenterEnd pushes any leftover space to the
    // start side.
    AsyncImage(
        model = bill.customerImage,
        contentDescription = "Customer Image",
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(8.dp)),
        alignment = Alignment.CenterEnd,
        contentScale = ContentScale.Fit
    )
}
}

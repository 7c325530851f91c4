package com.example

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.ui.LoadMarketViewModel
import com.example.ui.theme.lightTextPrimary

// Back button shown only while the dashboard is open.
@Composable
private fun LeadingNavigation(
    viewModel: LoadMarketViewModel,
    showDashboard: State<Boolean>,
    strings: AppStrings
) {
    if (isDashboardShown(showDashboard)) {
        // The test tag lets UI tests find this button.
        IconButton(onClick = { viewModel.closeDashboard() }, modifier = Modifier.testTag("dashboard_back_button")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.close, tint = lightTextPrimary)
        }
    }
}

@Composable
private fun TitleRow(strings: AppStrings, showDashboard: State<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Fit keeps the whole logo visible inside the fixed 32dp box before the corners are
        // clipped.
        Image(
            painter = painterResource(id = R.drawable.ic_brand_m_logo),
            contentDescription = "Load Market brand logo",
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Follows the same flag as the back button, so title and button switch together. One line
        // with ellipsis keeps a long title from wrapping the row.
        Text(
            text = if (isDashboardShown(showDashboard)) strings.dashboardTitle else strings.appTitle,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Plain, non-composable function, so it can run inside a click handler; each call picks open or
 * close from the flag's value at that moment.
 */
private fun toggleDashboard(viewModel: LoadMarketViewModel, showDashboard: State<Boolean>) {
    if (isDashboardShown(showDashboard)) {
        viewModel.closeDashboard()
    } else {
        viewModel.openDashboard()
    }
}

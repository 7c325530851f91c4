package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.LocalizationManager
import com.example.ui.LoadMarketViewModel
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightBlueBadge
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary

// Language items of the language dropdown menu; the active language is highlighted.
@Composable
private fun ColumnScope.languageMenuDropdownItems(
    viewModel: LoadMarketViewModel,
    languageCode: String,
    onDismiss: () -> Unit
) {
    // Options appear in the order of SUPPORTED_LANGUAGES. Only an option whose code equals
    // languageCode is blue and bold; if none matches, nothing is highlighted. Clicking sets the
    // language before dismissing, so the menu closes after the change is requested.
    LocalizationManager.SUPPORTED_LANGUAGES.forEach { option ->
        DropdownMenuItem(
            text = {
                Text(
                    text = option.menuLabel,
                    color = if (option.code == languageCode) freightBlue else lightTextPrimary,
                    fontWeight = if (option.code == languageCode) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                viewModel.setLanguage(option.code)
                onDismiss()
            }
        )
    }
}

// Bottom navigation bar; no tab is selected while the dashboard is shown.
@Composable
private fun LoadMarketBottomBar(
    strings: AppStrings,
    viewModel: LoadMarketViewModel,
    showDashboard: Boolean,
    selectedTab: Int
) {
    NavigationBar(
        containerColor = freightWhitePrimary,
        tonalElevation = 4.dp
    ) {
        // Each index is both the value passed to selectTab and the one compared with selectedTab,
        // so reordering entries changes which tab each item opens and the "nav_tab_N" test tags.
        // Indexes must stay unique or two items would highlight together.
        val navItems = listOf(
            Triple(0, strings.findLoads, Icons.Default.Search),
            Triple(1, strings.myLoads, Icons.Default.LocalShipping),
            Triple(2, strings.postLoad, Icons.Default.AddCircle),
            Triple(3, strings.loadData, Icons.Default.BarChart),
            Triple(4, strings.profile, Icons.Default.Person)
        )
        // Selection requires showDashboard to be false, so a stale selectedTab never highlights an
        // item over the dashboard. Clicking still calls selectTab with the item's index.
        navItems.forEach { (index, label, icon) ->
            NavigationBarItem(
                selected = !showDashboard && selectedTab == index,
                onClick = { viewModel.selectTab(index) },
                icon = { Icon(icon, contentDescription = label) },
                modifier = Modifier.testTag("nav_tab_$index"),
                label = {
                    Text(
                        text = label,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = freightBlue,
                    selectedTextColor = freightBlue,
                    indicatorColor = freightBlueBadge,
                    unselectedIconColor = lightTextSecondary,
                    unselectedTextColor = lightTextSecondary
                )
            )
        }
    }
}

package app.evvidex.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import app.evvidex.DiaryViewModel

// Root composable: supplies the diary view model and wraps the app content in the theme.
@Composable
fun EvviDexApp(model: DiaryViewModel = viewModel()) {
    EvviDexTheme {
        // Called inside the theme block so the content reads its values.
        evviDexAppLambda0(model)
    }
}

/*
 * Hosts the app's single Compose screen. The view model is built by a factory over the database's
 * DAO, and onCreate sets the themed MomentScreen as content with it.
 */
package com.jaltaren.happymoments

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.jaltaren.happymoments.data.MomentDatabase
import com.jaltaren.happymoments.ui.screens.MomentScreen
import com.jaltaren.happymoments.ui.theme.HappyMomentsTheme
import com.jaltaren.happymoments.viewmodel.MomentViewModel
import com.jaltaren.happymoments.viewmodel.MomentViewModelFactory

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the instance in the activity's ViewModelStore, so the same view model
     * outlives recreation such as rotation.
     */
    private val viewModel: MomentViewModel by viewModels {
        // The first call also seeds the demo moments and deletes unused img_ files.
        MomentViewModelFactory(MomentDatabase.getDatabase(this, lifecycleScope).momentDao())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HappyMomentsTheme {
                MomentScreen(viewModel)
            }
        }
    }
}

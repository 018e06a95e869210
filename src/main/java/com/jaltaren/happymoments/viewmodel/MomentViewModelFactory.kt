/*
 * Builds MomentViewModel with a given MomentDao for ViewModelProvider. Any other requested class
 * raises IllegalArgumentException.
 */
package com.jaltaren.happymoments.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jaltaren.happymoments.data.MomentDao

class MomentViewModelFactory(private val dao: MomentDao) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MomentViewModel::class.java)) {
            // The unchecked cast holds because the class check above passed.
            return MomentViewModel(dao) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/*
 * Lists every action the screen can send to the view model. Because the interface is sealed, a
 * when over it can be exhaustive with no else branch. Data classes carry an action's values;
 * objects carry none.
 */
package com.jaltaren.happymoments.viewmodel

import com.jaltaren.happymoments.data.MomentEntity

sealed interface MomentEvent {
    data class SetNote(val comment: String) : MomentEvent
    data class SetImageUri(val uri: String, val takenAt: Long?) : MomentEvent
    data class SaveMomentWithLocation(val location: String?, val takenAt: Long) : MomentEvent
    data class EditMoment(val moment: MomentEntity) : MomentEvent
    data class DeleteMoment(val moment: MomentEntity) : MomentEvent
    data class SetSearchQuery(val query: String) : MomentEvent
    data object ShowDialog : MomentEvent
    data object HideDialog : MomentEvent
    data object PickImage : MomentEvent
    data object TakePhoto : MomentEvent
}

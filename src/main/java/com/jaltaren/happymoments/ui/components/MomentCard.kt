/*
 * Renders one saved moment as a clickable card, with its picture above its note and the date it
 * was taken. The picture's width-to-height ratio is read once per image path and sizes the image
 * box, so the card keeps the picture's shape. A "drawable:" prefix in the path picks a bundled
 * resource, and any other path is loaded from disk by Coil. Two previews show the card with
 * bundled images.
 */
package com.jaltaren.happymoments.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jaltaren.happymoments.R
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.ui.theme.HappyMomentsTheme
import com.jaltaren.happymoments.utils.formatDate

/**
 * Clicking anywhere on the card passes the whole moment to onClick; onDelete and onEdit are
 * accepted in the signature but never invoked in this body.
 */
@Composable
fun MomentCard(
    moment: MomentEntity,
    onClick: (MomentEntity) -> Unit,
    onDelete: () -> Unit,   // unutilisé ici, mais gardé si tu veux le réutiliser
    onEdit: (MomentEntity) -> Unit // idem
) {
    // The context is needed both to read resource and file bounds and to build the Coil request
    // and the date text.
    val context = LocalContext.current
    // Ratio largeur/hauteur de l'image, lu sans décoder les pixels
    val ratio = remember(moment.imagePath) {
        // Because remember is keyed on imagePath, the bounds are read again only when the path
        // changes. The 1.2 fallback applies only when an exception is thrown. Every result is then
        // clamped to 0.6–2.2, so a 1000×3000 portrait (0.33) is shown at 0.6.
        val defaultRatio = 1.2f
        try {
            // The bundled-image branch must stay in step with the name-to-resource mapping used
            // for drawing below, or the box ratio would not match the drawn picture.
            if (moment.imagePath.startsWith("drawable:")) {
                val resName = moment.imagePath.removePrefix("drawable:")
                // An unknown name falls back to the launcher foreground, both here and when
                // drawing.
                val resId = when (resName) {
                    "deleteme" -> R.drawable.deleteme4
                    "editme" -> R.drawable.editme2
                    "fullscreenme" -> R.drawable.fullme5
                    "m3" -> R.drawable.m3
                    "m4" -> R.drawable.m4
                    "m8" -> R.drawable.m8
                    "m9" -> R.drawable.m9
                    else -> R.drawable.ic_launcher_foreground
                }
                // With inJustDecodeBounds set, only the width and height are filled into the
                // options and no bitmap memory is allocated.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeResource(context.resources, resId, o)
                // When decoding fails, the sizes are left at -1; clamping them to 1 avoids a
                // division by zero and a negative ratio, and gives 1.0 instead.
                val w = o.outWidth.coerceAtLeast(1)
                val h = o.outHeight.coerceAtLeast(1)
                w.toFloat() / h.toFloat()
            } else {
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // For a 4000×3000 photo, this gives 4000 / 3000 ≈ 1.33, which is inside the clamp
                // range and is kept as is.
                BitmapFactory.decodeFile(moment.imagePath, o)
                val w = o.outWidth.coerceAtLeast(1)
                val h = o.outHeight.coerceAtLeast(1)
                w.toFloat() / h.toFloat()
            }
        } catch (_: Exception) { defaultRatio }
    }.coerceIn(0.6f, 2.2f)

    // The card has zero elevation, so it is set apart only by the surfaceContainer colour and its
    // 12 dp corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(moment) }
            .wrapContentHeight()
            .animateContentSize(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .clip(RoundedCornerShape(12.dp))
            ) {
                // Crop only trims an image whose real ratio was clamped; otherwise the box already
                // matches the picture.
                if (moment.imagePath.startsWith("drawable:")) {
                    // Ressource embarquée
                    val resName = moment.imagePath.removePrefix("drawable:")
                    val resId = when (resName) {
                        "deleteme" -> R.drawable.deleteme4
                        "editme" -> R.drawable.editme2
                        "fullscreenme" -> R.drawable.fullme5
                        "m3" -> R.drawable.m3
                        "m4" -> R.drawable.m4
                        "m8" -> R.drawable.m8
                        "m9" -> R.drawable.m9
                        else -> R.drawable.ic_launcher_foreground
                    }
                    // painterResource loads the bundled drawable in step with composition, so no
                    // loading state is needed.
                    Image(
                        painter = painterResource(id = resId),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Fichier/URI: chargé avec une taille limitée
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(moment.imagePath)
                            .crossfade(true)
                            .size(800)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Column(Modifier.padding(16.dp)) {
                Text(text = moment.note, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(6.dp))
                // The taken-at timestamp is formatted with the context and inserted into the
                // "taken" string resource.
                Text(
                    text = stringResource(R.string.taken, formatDate(context, moment.takenAt)),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The preview uses a fixed bundled image and the current time, so no file access is needed.
 */
@Preview(showBackground = true)
@Composable
fun MomentCardPreview() {
    HappyMomentsTheme {
        MomentCard(
            moment = MomentEntity(
                imagePath = "drawable:fullscreenme",
                note = "Souvenir à Paris",
                takenAt = System.currentTimeMillis()
            ),
            onClick = {},
            onDelete = {},
            onEdit = {}
        )
    }
}

/**
 * This second preview differs from the first only in the bundled image it shows.
 */
@Preview(showBackground = true)
@Composable
fun MomentCardPreviewDark() {
    HappyMomentsTheme {
        MomentCard(
            moment = MomentEntity(
                imagePath = "drawable:editme",
                note = "Souvenir à Paris",
                takenAt = System.currentTimeMillis()
            ),
            onClick = {},
            onDelete = {},
            onEdit = {}
        )
    }
}

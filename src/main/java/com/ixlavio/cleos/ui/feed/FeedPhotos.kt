/*
 * Lays out a message's images as a grid of equal-width, rounded, cropped tiles. The number of
 * columns comes from the image count, and the list is split into rows of that size. Each tile
 * loads its image from the file name, and a tap passes that file name to onOpen. When onRemove is
 * given, each tile also gets a close button that hands back the whole MessageImage, and a short
 * last row is padded so its tiles match full rows.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.ui.common.appContainer

@Composable
fun FeedPhotos(
    pictures: List<MessageImage>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onRemove: ((MessageImage) -> Unit)? = null,
) {
    val c = appContainer()
    // One image gets one column, and two or four get two, so they form one row or a 2x2 block. Any
    // other count gets three, so five images give rows of 3 and 2. An empty list also gets three,
    // but chunked yields no rows, so nothing is drawn.
    val columns = when (pictures.size) {
        1 -> 1
        2, 4 -> 2
        else -> 3
    }
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        pictures.chunked(columns).forEachIndexed { rowIndex, rowPics ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only a lone photo outside compact mode keeps its own shape. The height is
                // floored at 1 so a zero height can't divide by zero, and the ratio is clamped to
                // 0.7..1.6, so a 4000x1000 image gives 4.0, which becomes 1.6. Grid tiles stay
                // square.
                rowPics.forEachIndexed { colIndex, pic ->
                    val ratio = if (pictures.size == 1 && !compact) {
                        (pic.width.toFloat() / pic.height.coerceAtLeast(1)).coerceIn(0.7f, 1.6f)
                    } else {
                        1f
                    }
                    
                    // Compact mode fixes every tile at 88dp tall whatever the ratio; otherwise the
                    // height follows the weighted width.
                    val heightModifier = if (compact) {
                        Modifier.height(88.dp)
                    } else {
                        Modifier.aspectRatio(ratio)
                    }
                    
                    // 照片的大小：每一張均等，佔據可用的寬度
                    val itemModifier = Modifier
                        .weight(1f)
                        .then(heightModifier)
                        .clip(RoundedCornerShape(10.dp))
                    
                    Box(
                        modifier = itemModifier,
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The label number is the 1-based position in pictures, which holds
                        // because every row but the last is full: with 3 columns, row 1, column 2
                        // gives 6.
                        AsyncImage(
                            model = c.images.file(pic.file),
                            contentDescription = "照片 ${rowIndex * columns + colIndex + 1}",
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable { onOpen(pic.file) },
                            contentScale = ContentScale.Crop
                        )
                        
                        // The overlay is drawn after the image, so its clickable sits above the
                        // image's in the top-end corner. The 40dp outer box takes the tap, and the
                        // 24dp translucent circle is what shows.
                        if (onRemove != null) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(40.dp) // enlarge the touch target
                                    .clickable { onRemove(pic) },
                                contentAlignment = Alignment.Center
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(24.dp) // keep visual icon small
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.45f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Rounded.Close,
                                        contentDescription = "移除照片 ${rowIndex * columns + colIndex + 1}",
                                        modifier = Modifier.size(16.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }
                }
                
                // 補齊空格（如果這一行沒有足夠的照片）
                repeat(columns - rowPics.size) {
                    // The spacers share the tiles' weight, so a short last row keeps full-row tile
                    // widths: five photos leave one spacer beside two tiles.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

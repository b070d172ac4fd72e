package expo.modules.camera.common

import ae.a_2
import ae.e_2
import android.os.Bundle
import ge.x_2

/**
 * Holds the id and Bundle of a saved picture; both are fixed at construction.
 */
@x_2
class PictureSavedEvent(
  @a_2 val id: Int,
  @a_2 val data: Bundle
) : e_2

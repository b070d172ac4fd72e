/*
 * Record that carries an integer id and a Bundle of data, both exposed as record fields.
 */
package expo.modules.camera.common

import android.os.Bundle
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
class PictureSavedEvent(
  @Field val id: Int,
  @Field val data: Bundle
) : Record

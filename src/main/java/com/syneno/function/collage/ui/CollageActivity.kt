package com.syneno.function.collage.ui

import android.app.Activity
import android.content.Intent
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean

/** The collage editor. */
class CollageActivity : Base2Activity() {
    companion object {
        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, requestCode: Int, entrance: String, funType: Int) {
            activity.startActivityForResult(intent(activity, images, entrance, funType), requestCode)
        }

        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, collageName: String?, requestCode: Int, entrance: String, funType: Int) {
            activity.startActivityForResult(intent(activity, images, entrance, funType).putExtra("collage_name", collageName), requestCode)
        }

        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, customTag: String?, collageSource: String?, requestCode: Int, funType: Int) {
            activity.startActivityForResult(intent(activity, images, collageSource, funType).putExtra("custom_tag", customTag), requestCode)
        }

        private fun intent(activity: Activity, images: ArrayList<BitmapBean>, entrance: String?, funType: Int) =
            Intent(activity, CollageActivity::class.java).putParcelableArrayListExtra("images", images)
                .putExtra("entrance", entrance).putExtra("fun_type", funType)
    }
}

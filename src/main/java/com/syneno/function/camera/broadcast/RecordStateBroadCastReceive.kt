/*
 * Carries recording, picture, camera, countdown and orientation events between components through
 * the app-local LocalBroadcastManager. Each companion send method builds an Intent with one action
 * and its extra. register subscribes a subclass to all five actions, and onReceive then routes
 * each action to its matching abstract callback. A receiver gets events only after it is
 * registered and stops once unregister is called. The action names are private, so the companion
 * is the only way to send or filter them.
 */
package com.syneno.function.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.absbase.App

abstract class RecordStateBroadCastReceive : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one with no action, is ignored.
        val action = intent?.action ?: return
        when (action) {
            // Missing extras fall back to defaults: 0 for the recorder state and 12 for the camera
            // state.
            RECORDERSTATE_ACTION -> onRecorderStateChanged(intent.getIntExtra(RECORDER_STATE_KEY, 0))
            // The whole intent is passed so the handler can read the file path and type extras
            // itself.
            TAKEPICTRUESTATE_ACTION -> onTakePictureStateChanged(intent)
            CAMERASTATE_ACTION -> onCameraStateChanged(intent.getIntExtra(CAMERA_STATE_KEY, 12))
            COUNTDOWNTIMESTATE_ACTION -> onCountDownTimeChanged(intent.getStringExtra(COUNT_DOWN_TIME_KEY))
            ORITATIONSTATE_ACTION -> onOrientationChanged()
        }
    }

    abstract fun onRecorderStateChanged(state: Int)
    abstract fun onTakePictureStateChanged(intent: Intent)
    abstract fun onCameraStateChanged(state: Int)
    abstract fun onCountDownTimeChanged(time: String)
    abstract fun onOrientationChanged()

    companion object {
        fun sendRecorderState(state: Int) {
            val intent = Intent()
            intent.action = RECORDERSTATE_ACTION
            intent.putExtra(RECORDER_STATE_KEY, state)
            // LocalBroadcastManager keeps one instance per application context, so sending through
            // App.context reaches receivers registered through any context of that application.
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent)
        }

        fun sendCameraState(state: Int) {
            val intent = Intent()
            intent.action = CAMERASTATE_ACTION
            intent.putExtra(CAMERA_STATE_KEY, state)
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent)
        }

        fun sendTakePictureState(path: String?, type: Int) {
            val intent = Intent()
            intent.action = TAKEPICTRUESTATE_ACTION
            intent.putExtra(TAKEPICTRUE_FILEPATH, path)
            intent.putExtra(TAKEPICTRUE_TYPE, type)
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent)
        }

        fun sendCountDownTime(time: String) {
            val intent = Intent()
            intent.action = COUNTDOWNTIMESTATE_ACTION
            intent.putExtra(COUNT_DOWN_TIME_KEY, time)
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent)
        }

        fun sendOrientationChanged() {
            // Orientation events carry no extra, only the action.
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(Intent(ORITATIONSTATE_ACTION))
        }

        // Only these five actions reach the receiver, so an action added to onReceive must also be
        // added here.
        fun register(context: Context, broadCastReceive: RecordStateBroadCastReceive) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(RECORDERSTATE_ACTION)
            intentFilter.addAction(CAMERASTATE_ACTION)
            intentFilter.addAction(TAKEPICTRUESTATE_ACTION)
            intentFilter.addAction(COUNTDOWNTIMESTATE_ACTION)
            intentFilter.addAction(ORITATIONSTATE_ACTION)
            LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceive, intentFilter)
        }

        fun unregister(context: Context, broadCastReceive: RecordStateBroadCastReceive) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastReceive)
        }

        // The action strings stay private while the extra keys are public, so handlers can read
        // the extras from the intent passed to onTakePictureStateChanged.
        private const val RECORDERSTATE_ACTION = "com.sense.photoeditor.recorder.state"
        const val RECORDER_STATE_KEY = "com.sense.photoeditorkey.recorder.state"
        private const val TAKEPICTRUESTATE_ACTION = "com.sense.photoeditor.takepicture.state"
        private const val CAMERASTATE_ACTION = "com.sense.photoeditor.camera.state"
        const val TAKEPICTRUE_FILEPATH = "com.sense.photoeditorkey.takepicture.filepath"
        const val TAKEPICTRUE_TYPE = "com.sense.photoeditorkey.takepicture.type"
        const val CAMERA_STATE_KEY = "com.sense.photoeditorkey.camera.state"
        private const val COUNTDOWNTIMESTATE_ACTION = "com.sense.photoeditor.countdowntime.state"
        const val COUNT_DOWN_TIME_KEY = "com.sense.photoeditorkey.countdowntime.state"
        private const val ORITATIONSTATE_ACTION = "com.sense.photoeditor.orientation.state"
    }
}

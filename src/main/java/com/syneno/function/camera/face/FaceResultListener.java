/*
 * Callback for face tasks: success carries the points, failure a status code.
 */
package com.syneno.function.camera.face;

import com.syneno.function.camera.feature.model.FacePoints;

public interface FaceResultListener {
    void onSuccess(FacePoints points);
    void onError(int status);
}

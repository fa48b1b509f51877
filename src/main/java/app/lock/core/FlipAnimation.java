package app.lock.core;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about its X or Y axis while moving it along Z. The result is pivoted on centerX
 * and centerY.
 */
public class FlipAnimation extends Animation {
    /**
     * The number of degrees representing the starting point of rotation.
     */
    private float fromDegrees;
    /**
     * The number of degrees representing the end point of rotation.
     */
    private float toDegrees;

    /**
     * The x center around which the rotation will take place.
     */
    private float centerX;
    /**
     * The y center around which the rotation will take place.
     */
   private  float centerY;

    /**
     * The z center to zoom out by.
     */
    private float depthZ;

    float perspectiveDivisor = 1;

    /**
     * Do we rotate around the new X or Y axis.
     */
    private boolean rotateAroundY;

    private Camera mCamera;

    /**
     * Whether the depth translation grows with time instead of shrinking.
     */
   private boolean reverse;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
                         boolean reverse, boolean rotateAroundY) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
        this.rotateAroundY = rotateAroundY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so this must run before any applyTransformation call.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float fromDegrees = this.fromDegrees;
        // Linear blend. For example, from 0 to 180 at time 0.25 gives 45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        float centerX = this.centerX;
        float centerY = this.centerY;
        Camera camera = mCamera;
        final Matrix matrix = transformation.getMatrix();

        // save and restore keep each frame's translate and rotate from piling onto the previous
        // frame's.
        camera.save();
        // With reverse, depth grows from 0 to depthZ. Otherwise it shrinks from depthZ to 0.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }
        if (rotateAroundY)
            camera.rotateY(degrees);
        else
            camera.rotateX(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        float[] values = new float[9];
        matrix.getValues(values); //Get values from matrix
        // Entries 6 and 7 are the perspective terms of the 3x3 matrix. Dividing them flattens the
        // effect; a divisor of 2 halves it.
        values[Matrix.MPERSP_0] = values[Matrix.MPERSP_0] / perspectiveDivisor;   //Set perspective
        values[Matrix.MPERSP_1] = values[Matrix.MPERSP_1] / perspectiveDivisor;  //Set perspective
        matrix.setValues(values); //set matrix values to matrix

        // Moves the origin to the pivot before the camera transform and back after, so the
        // rotation turns about the centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
 }

/*
 * Tilts a card view around its X and Y axes from two inputs: rotation-vector sensor events and
 * touch drags. Sensor events add each measured angle change to pitch and roll. A drag sets
 * pitchVelocity and rollVelocity to offsets from the touch-down point. applyRotation combines both
 * and writes the result to the view. On finger release, or once the device has been still for 100
 * ms, animateTo clears these values and starts two springs back to zero, and sensor input is
 * ignored until both springs end. startListening and stopListening must alternate, because stop
 * recycles the velocity tracker and start obtains a new one.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.util.Interpolator

/**
 * Tilts a card view following device rotation and touch drags, springing it back to rest.
 */
class CardTiltController(private val context: Context, private val cardView: View, private val touchView: ViewGroup) : SensorEventListener, DynamicAnimation.OnAnimationEndListener {
    
    /**
     * Null when the device has no game rotation vector sensor; then only touch moves the card.
     */
    private val rotationSensor: Sensor?
    private val sensorManager: SensorManager
    /**
     * Holds the rotation matrix from the latest sensor event; lastRotMat holds the previous one,
     * and rotVels receives the angle change between them.
     */
    private val rotMat = FloatArray(9)
    private val rotVels = FloatArray(3)
    private val lastRotMat = FloatArray(9)
    
    private var lastTime = 0L
    /**
     * -1 means no settle is pending; otherwise, a timestamp in nanoseconds after which stillness
     * triggers the spring back.
     */
    private var settleTime = -1L
    
    /**
     * False while a finger is down, so stillness in the sensor cannot start the springs during a
     * drag.
     */
    private var canSettle = true
    /**
     * True from animateTo until both springs end; onSensorChanged drops events meanwhile.
     */
    private var flinging = false
    private var listening = false
    
    private var pitch = 0F
    private var roll = 0F
    private var pitchVelocity = 0F
    private var rollVelocity = 0F
    
    private var velTracker = VelocityTracker.obtain()
    
    private val pitchSpring: SpringAnimation
    private val rollSpring: SpringAnimation
    
    private val maxFlingVelocity: Float
    
    init {
        sensorManager = this.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        
        // Both springs share this force: they aim at 0, and the 0.5 damping ratio lets them
        // overshoot and bounce before resting.
        val spring = SpringForce(0F)
            .setDampingRatio(0.5F)
            .setStiffness(200F)
        pitchSpring = SpringAnimation(cardView, DynamicAnimation.ROTATION_X)
            .setSpring(spring)
            .addEndListener(this)
            .setMinValue(-25F).setMaxValue(25F)
        rollSpring = SpringAnimation(cardView, DynamicAnimation.ROTATION_Y)
            .setSpring(spring)
            .addEndListener(this)
            .setMinValue(-25F).setMaxValue(25F)
        
        val unit = LayoutDimensions.getDensity(this.context)
        val vc = ViewConfiguration.get(this.context)
        maxFlingVelocity = vc.scaledMaximumFlingVelocity.toFloat()
        
        touchView.setOnTouchListener(object : View.OnTouchListener {
            
            // Touch-down position, plus the drag offsets at that moment, so each new drag adds to
            // any offset left over.
            private var x = 0F
            private var y = 0F
            private var px = 0F
            private var py = 0F
            
            override fun onTouch(v: View, ev: MotionEvent): Boolean {
                velTracker.addMovement(ev)
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x = ev.x
                        y = ev.y
                        px = pitchVelocity
                        py = rollVelocity
                        
                        pitchSpring.cancel()
                        rollSpring.cancel()
                        
                        canSettle = false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        velTracker.computeCurrentVelocity(1000, maxFlingVelocity)
                        
                        // Tracker velocity is in px/s, so 1000 px/s horizontally gives a start
                        // velocity of -12.5 for the roll spring.
                        animateTo(velTracker.xVelocity * -.0025F * 5F,
                            velTracker.yVelocity * .0025F * 5F)
                        
                        canSettle = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dX = ev.x - x
                        val dY = ev.y - y
                        
                        // Pixel distance is divided by unit and scaled by 0.0025, so a drag of 100
                        // units adds 0.25 to the angle sum.
                        pitchVelocity = px + dY * .0025F / unit
                        rollVelocity = py + dX * -.0025F / unit
                        
                        applyRotation()
                    }
                }
                // Consuming every event keeps MOVE and UP events coming to this listener after
                // DOWN.
                return true
            }
        })
    }
    
    /**
     * Zeroes all accumulated angles so the next sensor or drag input starts from rest; the springs
     * animate from the view's current rotation.
     */
    private fun animateTo(rollStartVelocity: Float, pitchStartVelocity: Float) {
        pitchVelocity = 0F
        rollVelocity = 0F
        
        pitch = 0F
        roll = 0F
        
        lastRotMat.fill(0F)
        
        pitchSpring.setStartVelocity(pitchStartVelocity)
        rollSpring.setStartVelocity(rollStartVelocity)
        pitchSpring.start()
        rollSpring.start()
        
        settleTime = -1L
        
        flinging = true
    }
    
    private fun applyRotation() {
        // The angle sum is clamped to ±π/4 and mapped through sin(2θ)·18, so π/4 gives 18° and 0.1
        // gives about 3.6°.
        cardView.rotationX = (sin(Interpolator.clamp((-PI / 4).toFloat(), (PI / 4).toFloat(), pitch + pitchVelocity) * 2.0) * .1 * 180).toFloat()
        cardView.rotationY = (sin(Interpolator.clamp((-PI / 4).toFloat(), (PI / 4).toFloat(), roll + rollVelocity) * 2.0) * .1 * 180).toFloat()
    }
    
    /**
     * Repeated calls are ignored; the sensor is sampled every 50,000 µs.
     */
    fun startListening() {
        if (listening) return
        listening = true
        
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, 50000 /* 50ms */ )
        }
        
        velTracker = VelocityTracker.obtain()
    }
    
    override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
        // Each spring reports its own end, so flinging clears only after the last one stops.
        if (rollSpring.isRunning || pitchSpring.isRunning) {
            return
        }
        flinging = false
    }
    
    fun stopListening() {
        if (!listening) return
        listening = false
        
        sensorManager.unregisterListener(this)
        
        velTracker.recycle()
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        return
    }
    
    override fun onSensorChanged(ev: SensorEvent?) {
        if (flinging || ev == null) return
        
        val sensor = ev.sensor
        
        if (sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) {
            return
        }
        
        SensorManager.getRotationMatrixFromVector(rotMat, ev.values)
        SensorManager.getAngleChange(rotVels, rotMat, lastRotMat)
        rotMat.copyInto(lastRotMat)
        
        // Change around the two tilt axes divided by nanoseconds since the previous event, giving
        // radians per nanosecond.
        val rotVel =
            hypot(rotVels[1].toDouble(), rotVels[2].toDouble()) / abs(ev.timestamp - lastTime)
        
        // The first event only records its timestamp, since there is no earlier interval to
        // measure.
        if (lastTime == 0L) {
            if (rotVels[0] == 0F && rotVels[1] == 0F) {
                return
            }
            lastTime = ev.timestamp
            return
        }
        
        lastTime = ev.timestamp 
        
        // Below 2e-10 rad/ns (0.2 rad/s) the device counts as still; the springs start once the
        // settle time has passed and no finger is down.
        if (rotVel < 2e-10) {
            if (settleTime != -1L && settleTime < lastTime && canSettle) {
                animateTo(0F, 0F)
            }
            return
        }
        
        // Any real motion pushes the settle deadline 100 ms (100,000,000 ns) later.
        settleTime = lastTime + 100000000L
        
        pitch -= rotVels[1]
        roll -= rotVels[2]
        
        applyRotation()
    }
    
    companion object
}

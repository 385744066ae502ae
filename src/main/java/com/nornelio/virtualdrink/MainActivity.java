/*
 * Runs a menu, a grid of eight drinks and a tilt-driven drinking loop, all on the UI thread and
 * shared through a handful of boolean flags. Picking a drink calls startDrink, which builds the
 * glass art, may add floating pieces, and calls startFillAnimation to raise the glass. When the
 * fill ends, the glass is armed with pourStarted and pourPending. onSensorChanged then rotates the
 * glass and, on a strong tilt, calls continueDrinking, which posts drinkRunnable to lower the
 * glass step by step until it passes the empty line. After that, a fast shake refills the glass,
 * and showMenu cancels everything and resets the flags.
 */
package com.nornelio.virtualdrink;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

/**
 * Full-screen drink game driven by the accelerometer: a drink is chosen from the grid, the glass
 * fills, and tilting past a threshold drinks it while a hard shake after it is empty starts a
 * new fill.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener,
		RewardedAdManager.RewardListener {

    /**
     * Numbered 1 to 8 to match the choose1 to choose8 buttons. It is pasted into resource names
     * and preference keys, and it picks the sounds.
     */
    private int selectedDrink = 1;

    /**
     * Lets initialX and initialY be captured only on the first start press, so later presses never
     * record a position the glass was moved to.
     */
    private boolean firstStart = true;
    /**
     * Previous accelerometer sample, compared with the next one to measure shake speed.
     */
    private float lastX = 0, lastY = 0, lastZ = 0;
    /**
     * Starting at 0 makes the first deltaTime huge, so the first sample's speed is close to zero
     * and cannot trigger a refill.
     */
    private long lastSensorTime = 0;
    /**
     * While true, onSensorChanged ignores every event. startDrink clears it and showMenu sets it
     * again.
     */
    private boolean inMenu = true;
    /**
     * True while drinking is paused and a strong tilt may resume it. It is set when the fill ends
     * and when drinkRunnable stops rescheduling, and continueDrinking clears it.
     */
    private boolean pourPending = false;
    /**
     * Whether the latest throttled sample had |x| above 5; drinkRunnable keeps rescheduling only
     * while this is true.
     */
    private boolean tilted = false;

	private int screenHeight;
	private int screenWidth;
	private RelativeLayout fruitLayout;
	private int fruitSize;
	private AnimationDrawable waterAnimation;
	private ObjectAnimator fillAnimator;
	private ObjectAnimator drinkAnimator;
	/**
	 * Rest position of waterup_layout, read once on the first start press; showMenu puts the glass
	 * back here.
	 */
	private int initialX;
	private int initialY;
	/**
	 * Position of waterup_layout when the fill ended; drinking steps move y from finalY down past
	 * initialY.
	 */
	private int finalX;
	private int finalY;
    /**
     * True from the end of a fill until a refill shake or showMenu; tilt handling in
     * onSensorChanged runs only while it is true.
     */
    private boolean pourStarted = false;
	private MediaPlayer inSound;
	private MediaPlayer outSound;
	private AlphaAnimation shakeAnimation;
	/**
	 * Number of drinkRunnable runs since the fill ended; it multiplies stepY to give the target y.
	 */
	private int drinkStep = 0;
	/**
	 * Set once the glass reaches initialY plus 10% of screen height; only then does a shake start
	 * a refill.
	 */
	private boolean empty = false;
	private AdHelper adHelper;
	private RewardedAdManager rewardedAdManager;
	private PrefsHelper prefsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features are set before setContentView, since requestWindowFeature throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// AdHelper looks up the banner in the current layout, so it must be created after
		// setContentView.
		adHelper = new AdHelper(this);
        prefsHelper = new PrefsHelper(this);
		// This activity becomes the reward listener; onRewarded stores the unlock for the drink
		// selected when the popup was opened.
		rewardedAdManager = new RewardedAdManager(this, false);
		rewardedAdManager.setListener(this);

		// The listener is registered here and again in onResume, and onPause unregisters it, so no
		// sensor events arrive while paused.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

        setupLayoutSizes();

        // Button ids choose1 to choose8 are resolved by name at runtime, so the layout must define
        // all eight or findViewById returns null.
        for (int i = 1; i <= 8; i++) {
            final int index = i;
            findViewById(getResources().getIdentifier("choose" + i, "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
                                                                                                                     @Override
                                                                                                                     public void onClick(View v) {
                                                                                                                         selectedDrink = index;
                                                                                                                         // Drinks 2, 3 and 8 start locked: while their
                                                                                                                         // "choose<n>" preference has no value, the unlock
                                                                                                                         // popup opens instead. selectedDrink is set first so
                                                                                                                         // a reward earned from that popup unlocks this
                                                                                                                         // drink.
                                                                                                                         if ((index == 2 && prefsHelper.getValue("choose" + index).equals(""))
                                                                                                                                 || (index == 3 && prefsHelper.getValue("choose" + index).equals(""))
                                                                                                                                 || (index == 8 && prefsHelper.getValue("choose" + index).equals(""))) {
                                                                                                                             findViewById(R.id.popup).setVisibility(View.VISIBLE);
                                                                                                                         } else {
                                                                                                                             startDrink();
                                                                                                                         }
                                                                                                                     }
                                                                                                                 }
            );
        }

        // Pulses the shake prompt between half and full opacity every 300 ms, reversing forever
        // until clearAnimation is called.
        shakeAnimation = new AlphaAnimation(0.5f, 1.0f);
		shakeAnimation.setDuration(300);
		shakeAnimation.setRepeatMode(Animation.REVERSE);
		shakeAnimation.setRepeatCount(Animation.INFINITE);
		// Both startBubbles and showMenu read fruitLayout, so it must be set before any drink can
		// start.
		fruitLayout = findViewById(R.id.fruit_layout);
	}

    /**
     * Sizes the glass views from the screen height and from the height-to-width ratio of
     * choose1_up1, and that one ratio is used for every drink.
     */
    private void setupLayoutSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose1_up1);
        float imageRatio = (float) bd.getBitmap().getHeight() / bd.getBitmap().getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.waterup).getLayoutParams();
        // For example, a 1920 px screen and a ratio of 0.5 give waterup a height of 1920 × 1.2 ×
        // 0.5 = 1152 px and waterup_back a bottom margin of 480 px.
        params.height = (int)(screenHeight * 1.2f * imageRatio);
        findViewById(R.id.waterup).setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) findViewById(R.id.waterup_back).getLayoutParams();
        params.bottomMargin = (int)(screenHeight * imageRatio / 2);
        findViewById(R.id.waterup_back).setLayoutParams(params);
        FrameLayout.LayoutParams paramsLay = (FrameLayout.LayoutParams) findViewById(R.id.waterup_layout).getLayoutParams();
        // The glass container becomes a square three screen heights wide, for example 5760 × 5760
        // px on a 1920 px screen.
        paramsLay.width = screenHeight * 3;
        paramsLay.height = screenHeight * 3;
        findViewById(R.id.waterup_layout).setLayoutParams(paramsLay);
        // 15% of the screen height, for example 288 px on a 1920 px screen; the first floating
        // piece is drawn at 1.5 times this size.
        fruitSize = (int)(screenHeight * 0.15);
    }

    /**
     * Handles the menu and popup buttons by view id; any id not listed is ignored.
     */
    public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button1_start:
            showAdIfDue();
			findViewById(R.id.menu).setVisibility(View.INVISIBLE);
			findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);
            updateLocks();
            // Read only after the menu has been hidden on the first press, and reused afterwards
            // as the glass's rest position.
            if (firstStart) {
                firstStart = false;
                initialX = (int) findViewById(R.id.waterup_layout).getX();
                initialY = (int) findViewById(R.id.waterup_layout).getY();
            }
			break;
		case R.id.button2_more:
            // Tries the store app's market URI first and falls back to a web search URL when no
            // activity can handle it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:Sample+Studio")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
            }
            break;
        case R.id.popup_close:
            findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            break;
        case R.id.popup_img:
            findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            // The popup is closed before the ad is shown; a completed reward arrives in
            // onRewarded.
            rewardedAdManager.showRewardedAd();
            break;
		}
	}

    private int startCount = 0;

    /**
     * Shows the interstitial on even counts only, and the counter is shared by the start button,
     * startDrink and showMenu. For example, start (count 0) shows an ad, choosing a drink (1)
     * skips, and returning to the menu (2) shows one again.
     */
    private void showAdIfDue() {
        if (startCount % 2 == 0) {
            adHelper.showInterstitial();
        }
        startCount++;
    }

    /**
     * Returns to the menu and tears down every running animation, sound and pending drinking step,
     * then resets the state flags so the next drink starts clean.
     */
    private void showMenu() {
        showAdIfDue();
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();
        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.popup).setVisibility(View.INVISIBLE);
		findViewById(R.id.shake).clearAnimation();
		findViewById(R.id.shake).setVisibility(View.INVISIBLE);
		findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);
		stopSounds();
		// Cancelling the fill still fires its onAnimationEnd, which sets pourStarted and
		// pourPending, so the flag reset must stay after these cancels.
		if (fillAnimator != null) {
			fillAnimator.cancel();
		}
        if (drinkAnimator != null) {
            drinkAnimator.cancel();
        }
		if (waterAnimation != null && waterAnimation.isRunning()) {
			waterAnimation.stop();
		}
		// Listeners are removed before cancel because cancelling calls onAnimationEnd, and the
		// bubble listener would start the set again.
		for (int i = 0; i < bubbleAnimations.size(); i++) {
			if (bubbleAnimations.get(i) != null) {
				bubbleAnimations.get(i).removeAllListeners();
				bubbleAnimations.get(i).cancel();
			}
		}
		bubbleAnimations.clear();
		for (int i = 0; i < fruitLayout.getChildCount(); i++) {
			fruitLayout.getChildAt(i).clearAnimation();
		}
		// The glass goes back to the rest position before the next fill, because the fill animates
		// from its current translation.
		findViewById(R.id.waterup_layout).setX(initialX);
		findViewById(R.id.waterup_layout).setY(initialY);
		fruitLayout.removeAllViews();
        // Without this a queued drinking step could move the glass after the menu is shown.
        handler.removeCallbacks(drinkRunnable);

        inMenu = true;
        pourStarted = false;
        empty = false;
        pourPending = false;
        tilted = false;
        drinkStep = 0;
	}

    /**
     * Builds the glass for selectedDrink and starts filling it. Drawables named choose<n>_up1,
     * choose<n>_up2 and choose<n>_full must exist.
     */
    private void startDrink() {
        showAdIfDue();

        int resourceUp = getResources().getIdentifier("choose" + selectedDrink + "_up1", "drawable", getPackageName());
        int resourceUp2 = getResources().getIdentifier("choose" + selectedDrink + "_up2", "drawable", getPackageName());

		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceUp);
		// Scales the frame to the screen width and keeps its aspect; for example, a 600 × 300
		// bitmap on a 1080 px wide screen becomes 1080 × 540. The second frame is forced to the
		// same size.
		float newWidth = screenWidth * 1.0f;
		float newHeight = (float) bmp.getHeight() * (newWidth / bmp.getWidth());
		bmp = Bitmap.createScaledBitmap(bmp, (int) newWidth, (int) newHeight, true);
		Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), resourceUp2);
		bmp2 = Bitmap.createScaledBitmap(bmp2, (int) newWidth, (int) newHeight, true);
		// Alternates the two frames every 200 ms and loops, because oneShot is false.
		waterAnimation = new AnimationDrawable();
		waterAnimation.setOneShot(false);
		BitmapDrawable bd = new BitmapDrawable(bmp);
		BitmapDrawable bd2 = new BitmapDrawable(bmp2);
		waterAnimation.addFrame(bd, 200);
		waterAnimation.addFrame(bd2, 200);
		waterAnimation.start();
		((ImageView) findViewById(R.id.waterup)).setImageDrawable(waterAnimation);
        int resourceID = getResources().getIdentifier("choose" + selectedDrink + "_full", "drawable", getPackageName());
        ((ImageView)findViewById(R.id.water)).setImageResource(resourceID);

        // Only drinks 1 and 8 get floating pieces, six each with some images repeated; the piece
        // at index 0 is drawn 1.5 times larger.
        ArrayList<Integer> fruitResource = new ArrayList<Integer>();
        if (selectedDrink == 1) {
            fruitResource.add(R.drawable.choose1_ice1);
            fruitResource.add(R.drawable.choose1_ice2);
            fruitResource.add(R.drawable.choose1_ice3);
            fruitResource.add(R.drawable.choose1_ice4);
            fruitResource.add(R.drawable.choose1_ice5);
            fruitResource.add(R.drawable.choose1_ice1);
        } else if (selectedDrink == 8) {
            fruitResource.add(R.drawable.choose8_fruit2);
            fruitResource.add(R.drawable.choose8_fruit1);
            fruitResource.add(R.drawable.choose8_fruit3);
            fruitResource.add(R.drawable.choose8_fruit4);
            fruitResource.add(R.drawable.choose8_fruit4);
            fruitResource.add(R.drawable.choose8_fruit1);
        }
        for (int i = 0; i < fruitResource.size(); i++) {
			ImageView iv = new ImageView(this);
            if (i == 0) {
                iv.setLayoutParams(new RelativeLayout.LayoutParams((int)(fruitSize * 1.5f), (int)(fruitSize * 1.5f)));
            } else {
                iv.setLayoutParams(new RelativeLayout.LayoutParams(fruitSize, fruitSize));
            }
			iv.setImageResource(fruitResource.get(i));
			fruitLayout.addView(iv);
		}

        // startBubbles animates whatever children fruitLayout holds, so the pieces must be added
        // first.
        if (selectedDrink == 1 || selectedDrink == 8) {
			startBubbles();
		}

		startFillAnimation();

        // From here on, sensor events drive the glass.
        inMenu = false;

        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.water_layout).setVisibility(View.VISIBLE);
	}

    /**
     * Created when the activity is constructed on the main thread, so drinkRunnable runs on the UI
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Each run lowers the glass one step toward the empty line and reschedules itself every 200 ms
     * while the phone stays tilted. Past the line it marks the glass empty and starts the shake
     * prompt.
     */
    Runnable drinkRunnable = new Runnable() {
        public void run() {
            drinkStep++;

            // The divisor is cast to int, so the quotient uses integer division. For example, on a
            // 1920 px screen with a fill that rose 1344 px, -1344 / 38 gives -35.
            float stepY = (finalY - initialY) / ((int) (screenHeight * 0.02));
            // stepY is negative, so each step puts the target 35 px lower in that example;
            // reaching initialY + 192 takes about 44 steps.
            float newY = finalY - stepY * drinkStep;

            drinkAnimator = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "y", (int) newY);
            drinkAnimator.setDuration(200);
            drinkAnimator.setInterpolator(new LinearInterpolator());
            drinkAnimator.start();

            // Stopping sets pourPending so the next strong tilt can resume through
            // continueDrinking.
            if (!tilted || findViewById(R.id.waterup_layout).getY() >= (initialY + screenHeight * 0.1)) {
                pourPending = true;
            } else {
                handler.postDelayed(drinkRunnable, 200);
            }

            // The prompt is started only when it is still hidden, so later steps do not restart
            // its pulse.
            if (findViewById(R.id.waterup_layout).getY() >= (initialY + screenHeight * 0.1)) {
                empty = true;
                if (outSound != null && outSound.isPlaying()) {
                    outSound.pause();
                }
                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake).clearAnimation();
                    findViewById(R.id.shake).startAnimation(shakeAnimation);
                }
            }
        }
    };

    /**
     * Resumes at most once per pause, because pourPending is cleared before posting, so tilt
     * samples arriving before the step runs cannot post it twice. If the glass is already at the
     * empty line, the flag is consumed and nothing is posted.
     */
    private void continueDrinking() {
        if (pourPending) {
            pourPending = false;
            if (findViewById(R.id.waterup_layout).getY() < (initialY + screenHeight * 0.1)) {
                playOutSound();
                handler.postDelayed(drinkRunnable, 0);
            }
        }
    }

    /**
     * Starts a fresh fill: hides the shake prompt, releases both players so the fill sound is
     * recreated for the current drink, and raises the glass.
     */
    private void startFillAnimation() {
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);
        stopSounds();
        playFillSound();
        // With only an end value given, the fill runs from the current translationY, so a refill
        // starts wherever drinking left the glass. For example, on a 1920 px screen the glass ends
        // 1344 px above its layout position.
        fillAnimator = ObjectAnimator.ofFloat(
                findViewById(R.id.waterup_layout), "translationY", -(float) (screenHeight * 0.7));
        fillAnimator.setDuration(4000);
        fillAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fillAnimator
                .addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Records where drinking starts and arms pouring, so the first strong tilt
                        // resumes through continueDrinking. This also runs when the fill is
                        // cancelled.
                        finalX = (int) findViewById(R.id.waterup_layout)
                                .getX();
                        finalY = (int) findViewById(R.id.waterup_layout)
                                .getY();
                        pourStarted = true;
                        pourPending = true;
                        drinkStep = 0;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        fillAnimator.start();
    }

    /**
     * Creates the fill player only when none exists; stopSounds releases it and sets it to null,
     * so each fill gets a player for the current drink.
     */
    private void playFillSound() {
        if (inSound == null) {
            if (selectedDrink == 1)
                inSound = MediaPlayer.create(this, R.raw.water_in);
            else if (selectedDrink == 2)
                inSound = MediaPlayer.create(this, R.raw.cola_out);
            else if (selectedDrink == 3)
                inSound = MediaPlayer.create(this, R.raw.milk_in);
            else if (selectedDrink == 4)
                inSound = MediaPlayer.create(this, R.raw.juce_in);
            else if (selectedDrink == 5)
                inSound = MediaPlayer.create(this, R.raw.juce_in);
            else if (selectedDrink == 6)
                inSound = MediaPlayer.create(this, R.raw.eng_in);
            else if (selectedDrink == 7)
                inSound = MediaPlayer.create(this, R.raw.yog_in);
            else if (selectedDrink == 8)
                inSound = MediaPlayer.create(this, R.raw.coktail_in);
        }
        // MediaPlayer.create returns null when the resource cannot be prepared, so playback is
        // skipped in that case.
        if (inSound != null) {
            inSound.seekTo(0);
            inSound.start();
        }
    }

    /**
     * The drinking sound loops and is created once per fill cycle. Pausing it and calling start
     * again resumes from where it stopped.
     */
    private void playOutSound() {
        if (outSound == null) {
            if (selectedDrink == 1)
                outSound = MediaPlayer.create(this, R.raw.water_out);
            else if (selectedDrink == 2)
                outSound = MediaPlayer.create(this, R.raw.cola_out);
            else if (selectedDrink == 3)
                outSound = MediaPlayer.create(this, R.raw.milk_out);
            else if (selectedDrink == 4)
                outSound = MediaPlayer.create(this, R.raw.juce_out);
            else if (selectedDrink == 5)
                outSound = MediaPlayer.create(this, R.raw.juce_out);
            else if (selectedDrink == 6)
                outSound = MediaPlayer.create(this, R.raw.eng_out);
            else if (selectedDrink == 7)
                outSound = MediaPlayer.create(this, R.raw.yog_out);
            else if (selectedDrink == 8)
                outSound = MediaPlayer.create(this, R.raw.coktail_out);
            if (outSound != null) {
                outSound.setLooping(true);
            }
        }
        if (outSound != null) {
            outSound.start();
        }
    }

    /**
     * Released players cannot be reused, so both fields are set to null; the play methods then
     * build new ones.
     */
    private void stopSounds() {
        if (inSound != null && inSound.isPlaying()) {
            inSound.pause();
        }
        if (inSound != null) {
            inSound.release();
            inSound = null;
        }
        if (outSound != null && outSound.isPlaying()) {
            outSound.pause();
        }
        if (outSound != null) {
            outSound.release();
            outSound = null;
        }
    }

	/**
	 * Keeps every running bubble set so showMenu can detach and cancel them.
	 */
	private ArrayList<AnimatorSet> bubbleAnimations = new ArrayList<AnimatorSet>();

	/**
	 * Drifts each piece toward a random rotation from 0 to 359, an x within the screen width minus
	 * fruitSize, and a y in the lower two thirds, over 6000 to 6999 ms. For example, with H = 1920
	 * and fruitSize = 288, y is 640 + nextInt(992). nextInt needs a positive bound, so the screen
	 * must be wider than fruitSize.
	 */
	private void startBubbles() {
		for (int i = 0; i < fruitLayout.getChildCount(); i++) {
			final View child = fruitLayout.getChildAt(i);
			final AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(ObjectAnimator.ofFloat(child, "rotation",
					new Random().nextInt(360)), ObjectAnimator.ofFloat(child,
					"x", new Random().nextInt(screenWidth - fruitSize)),
					ObjectAnimator.ofFloat(child, "y", new Random()
							.nextInt(screenHeight * 2 / 3 - fruitSize)
							+ (screenHeight / 3)));
			animatorSet.setDuration(new Random().nextInt(1000) + 6000);
			animatorSet.setInterpolator(new LinearInterpolator());
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// On each end, the same set is refilled with animators that start from the
					// piece's current pose and is started again, so the pieces drift until
					// showMenu removes this listener.
					animatorSet.playTogether(ObjectAnimator.ofFloat(child,
							"rotation", child.getRotation(), new Random()
									.nextInt(360)), ObjectAnimator.ofFloat(
							child, "x", child.getX(), new Random()
									.nextInt(screenWidth - fruitSize)),
							ObjectAnimator.ofFloat(child, "y", child.getY(),
									new Random().nextInt(screenHeight * 2 / 3
											- fruitSize)
											+ (screenHeight / 3)));
					animatorSet.setDuration(new Random().nextInt(1000) + 6000);
					animatorSet.start();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			animatorSet.start();
			bubbleAnimations.add(animatorSet);
		}
	}

    @Override
	public void onSensorChanged(SensorEvent event) {
        // Only accelerometer samples at least 100 ms apart are used, so deltaTime is always above
        // 100 and never zero.
        if (!inMenu) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastSensorTime) > 100) {
                    long deltaTime = currentTime - lastSensorTime;
                    lastSensorTime = currentTime;
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    // Change in the sum of the three axes per millisecond, times 10000. For
                    // example, a change of 9 over 110 ms gives about 818, which is above the
                    // refill threshold of 800.
                    float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / deltaTime * 10000;
                    // The pivot sits at the bottom center, so the glass tilts about its base.
                    findViewById(R.id.waterup_layout).setPivotX(findViewById(R.id.waterup_layout).getWidth() / 2);
                    findViewById(R.id.waterup_layout).setPivotY(findViewById(R.id.waterup_layout).getHeight());
                    float rotation;
                    // 9 degrees per unit of x, clamped at ±54 once |x| exceeds 6; for example, x =
                    // -3 gives -27 and x = 7.5 gives 54.
                    if (Math.abs(x) > 6) {
                        rotation = Math.signum(x) * 6 * 9;
                    } else {
                        rotation = x * 9;
                    }
                    findViewById(R.id.waterup_layout).setRotation(rotation);
                    if (pourStarted) {
                        // continueDrinking only posts the runnable, so the step runs after tilted
                        // has been set to true here. Tilting back under 5 stops rescheduling and
                        // pauses the drinking sound.
                        if (Math.abs(x) > 5) {
                            continueDrinking();
                            tilted = true;
                        } else {
                            tilted = false;
                            if (outSound != null && outSound.isPlaying()) {
                                outSound.pause();
                            }
                        }
                        // Checked here as well as in drinkRunnable, so the shake prompt appears
                        // even while no step is running.
                        if (findViewById(R.id.waterup_layout).getY() >= (initialY + screenHeight * 0.1)) {
                            empty = true;
                            if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                                findViewById(R.id.shake).setVisibility(View.VISIBLE);
                                findViewById(R.id.shake).clearAnimation();
                                findViewById(R.id.shake).startAnimation(shakeAnimation);
                            }
                        }
                    }
                    // Before refilling, the queued step is removed and the step animator is
                    // cancelled, so the old drinking loop cannot move the glass during the new
                    // fill.
                    if (speed > 800 && empty) {
                        pourStarted = false;
                        empty = false;
                        handler.removeCallbacks(drinkRunnable);
                        if (drinkAnimator != null) {
                            drinkAnimator.cancel();
                        }
                        startFillAnimation();
                    }
                    // The previous values are updated only for samples that pass the 100 ms
                    // throttle, matching the deltaTime used above.
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                }
            }
        }
	}

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    /**
     * Re-registers the listener that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Sounds are released on pause, but animations and flags are left as they are.
		stopSounds();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // During a game, Back returns to the menu and resets it; on the menu, it does the default.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            showMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRewarded() {
        // Marks the drink chosen when the popup opened as unlocked, then hides its lock overlay at
        // once.
        prefsHelper.putValue("choose" + selectedDrink, "1");
        updateLocks();
    }

    /**
     * Only hides lock overlays whose preference equals "1" and never shows them again.
     */
    private void updateLocks() {
        if (prefsHelper.getValue("choose2").equals("1")) {
            findViewById(R.id.choose2_lock).setVisibility(View.INVISIBLE);
        }
        if (prefsHelper.getValue("choose3").equals("1")) {
            findViewById(R.id.choose3_lock).setVisibility(View.INVISIBLE);
        }
        if (prefsHelper.getValue("choose8").equals("1")) {
            findViewById(R.id.choose8_lock).setVisibility(View.INVISIBLE);
        }
    }
}

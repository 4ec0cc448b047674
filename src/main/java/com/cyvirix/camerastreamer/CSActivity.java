/*
 * Hosts the camera preview and the buttons that configure and start its streaming servers, keeping
 * each user choice both in a field and in the "CameraStreamer" shared preferences. Each setting
 * button opens a dialog whose arrow buttons step that field within bounds; Save commits it to the
 * preferences and then reinitialises the preview, either fully (release, init, initParams) or only
 * its parameters. The preview calls back through CSListener, and every UI change from those
 * callbacks is posted to the handler. The listening flag, set only by the MJPEG start and stop
 * callbacks, decides what the toggle button, back key and onPause do.
 */
package com.cyvirix.camerastreamer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvirix.camerastreamer.CSApplication.TrackerName;

import java.util.List;

/** 
 * The main activity for the Camera Streamer application.
 */
public class CSActivity extends Activity implements CSListener {
  /**
   * Log tag shared by every Log.d call in this class.
   */
  private static String TAG = "CameraStreamer";
  
  /**
   * Opened in onCreate; every dialog's Save handler and the initial field values depend on it, so
   * no handler may run before onCreate.
   */
  private SharedPreferences prefs;
  /**
   * Index of the camera for Camera.getCameraInfo, kept between 0 and getNumberOfCameras() - 1 by
   * the camera dialog's arrows.
   */
  private int selectedCamera;
  /**
   * Quarter turns from 0 to 3, shown as degrees by multiplying by 90, so 3 is displayed as 270.
   */
  private int selectedPreviewRotation;
  /**
   * Steps of 5 degrees from 0 to 71, so the largest shown value is 71 * 5 = 355.
   */
  private int selectedFrameRotation;
  /**
   * JPEG-style quality from 1 to 100, defaulting to 100 when nothing is stored.
   */
  private int selectedQuality;
  /**
   * Index into the preview's supported effect list, reset to 0 whenever a new camera is saved.
   */
  private int selectedEffect;
  /**
   * Index into the preview's supported size list, reset to 0 with the effect when the camera
   * changes.
   */
  private int selectedSize;
  /**
   * Tracks whether the background is white; it is not stored, so each new activity starts dark.
   */
  private boolean lightSelection = false;
  private CameraPreview preview;
  /**
   * Created with the activity, so runnables posted to it run on the thread that built the
   * activity, whatever thread makes the listener callbacks.
   */
  private Handler handler = new Handler();
  /**
   * Written only inside the runnables posted by mjpegStarted and mjpegStopped, so it follows the
   * MJPEG server's reported state rather than the last button press.
   */
  private boolean listening = false;

  /**
   * Builds the camera dialog's label, for example "Camera 1 - Front"; any facing other than back
   * is labelled Front.
   */
  private String formatSupportedCamera(int supportedCamera) {
    CameraInfo cameraInfo = new CameraInfo();
    Camera.getCameraInfo(supportedCamera, cameraInfo);
    return new StringBuilder()
        .append("Camera ")
        .append(supportedCamera)
        .append(" - ")
        .append(cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK ? "Back" : "Front")
        .toString();
  }

  /**
   * Renders a size as "width x height", for example "640 x 480"; the index must be within the
   * list.
   */
  private String formatSupportedSize(int supportedSize, List<Size> supportedSizes) {
    Size size = supportedSizes.get(supportedSize);
    return size.width + " x " + size.height;
  }

  /**
   * String concatenation turns a null list element into the text "null" instead of throwing.
   */
  private String formatSupportedEffect(int supportedEffect, List<String> supportedEffects) {
    return "" + supportedEffects.get(supportedEffect);
  }

  /**
   * The rotation dialog edits both rotation fields at once; arrows change the fields directly, so
   * after Cancel the stepped values remain in memory and reappear the next time the dialog opens.
   */
  private void handleRotation() {
    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Rotation");
    dialog.setContentView(R.layout.rotation);
  
    final EditText previewText = (EditText) dialog.findViewById(R.id.preview_rotation_value);
    // The stored index is shown in degrees, so index 2 displays as 180.
    previewText.setText("" + (selectedPreviewRotation * 90));
    ImageButton previewLeftButton = (ImageButton) dialog.findViewById(R.id.prewiew_left_button);      
    
    previewLeftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Lower bound keeps the preview rotation at 0 or above.
        if(selectedPreviewRotation > 0) {  
          selectedPreviewRotation--;
          previewText.setText("" + (selectedPreviewRotation * 90));
        }
      }    
    });
    
    ImageButton previewRightButton = (ImageButton) dialog.findViewById(R.id.preview_right_button);
    previewRightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Upper bound of 3 caps the preview rotation at 270 degrees.
        if(selectedPreviewRotation < 3) {
          selectedPreviewRotation++;
          previewText.setText("" + (selectedPreviewRotation * 90));
        }
      }
    });

    final EditText frameText = (EditText) dialog.findViewById(R.id.frame_rotation_value);
    // The frame rotation is displayed in 5-degree steps, so a stored 18 shows as 90.
    frameText.setText("" + (selectedFrameRotation * 5));
    ImageButton frameLeftButton = (ImageButton) dialog.findViewById(R.id.frame_left_button);      
    
    frameLeftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(selectedFrameRotation > 0) {  
          selectedFrameRotation--;
          frameText.setText("" + (selectedFrameRotation * 5));
        }
      }    
    });
    
    ImageButton frameRightButton = (ImageButton) dialog.findViewById(R.id.frame_right_button);
    frameRightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stopping at 71 keeps the largest angle at 355, one step short of a full turn.
        if(selectedFrameRotation < 71) {
          selectedFrameRotation++;
          frameText.setText("" + (selectedFrameRotation * 5));
        }
      }
    });

    Button cancelButton = (Button) dialog.findViewById(R.id.rotation_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });

    Button saveButton = (Button) dialog.findViewById(R.id.rotation_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both rotations are committed together, then the camera is released and reopened so the
        // preview is rebuilt after the new values are stored.
        Editor editor = prefs.edit();
        editor.putInt("PreviewRotation", selectedPreviewRotation);
        editor.putInt("FrameRotation", selectedFrameRotation);
        editor.commit();
        dialog.cancel();
        
        // No values are passed to these three calls; the activity's part is finished once the
        // preferences are committed.
        preview.releaseCamera();
        preview.initCamera();
        preview.initParams();
      }
    });

    dialog.show();
  }
  
  /**
   * Edits the two server ports as free text, unlike the other dialogs, which step values with
   * arrows.
   */
  private void handleSettings() {
    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Settings");
    dialog.setContentView(R.layout.settings);

    final EditText httpPort = (EditText) dialog.findViewById(R.id.http_port);
    // Defaults are 8080 for HTTP and 8081 for MJPEG when nothing has been stored yet.
    httpPort.setText("" + prefs.getInt("HTTPPort", 8080));
    final EditText mjpegPort = (EditText) dialog.findViewById(R.id.mjpeg_port);
    mjpegPort.setText("" + prefs.getInt("MJPEGPort", 8081));

    Button cancelButton = (Button) dialog.findViewById(R.id.settings_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });

    Button saveButton = (Button) dialog.findViewById(R.id.settings_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Editor editor = prefs.edit();
        // Empty or non-numeric text makes parseInt throw before commit, so neither port is saved
        // and the dialog stays open.
        try {
          editor.putInt("HTTPPort", Integer.parseInt(httpPort.getText().toString()));
          editor.putInt("MJPEGPort", Integer.parseInt(mjpegPort.getText().toString()));
        } catch (NumberFormatException ex) {
          Toast.makeText(CSActivity.this, "Invalid port", Toast.LENGTH_SHORT).show();
          return;
        }
        editor.commit();
        dialog.cancel();
        
        // Saved ports are followed by the same full camera restart as a rotation change.
        preview.releaseCamera();
        preview.initCamera();
        preview.initParams();
      }
    });

    dialog.show();
  }
  
  /**
   * Steps through camera indices reported by the platform and shows each with its facing
   * direction.
   */
  private void handleCamera() {
    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Camera");
    dialog.setContentView(R.layout.camera);
    
    final EditText cameraText = (EditText) dialog.findViewById(R.id.camera_value);
    cameraText.setText(formatSupportedCamera(selectedCamera));

    ImageButton leftButton = (ImageButton) dialog.findViewById(R.id.left_button);      
    
    leftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Looks the text view up again from the dialog rather than using the outer final
        // reference; both refer to the same view.
        EditText cameraText = (EditText) dialog.findViewById(R.id.camera_value);
        if(selectedCamera > 0) {  
          selectedCamera--;
          cameraText.setText(formatSupportedCamera(selectedCamera));
        }
      }
    });
    
    ImageButton rightButton = (ImageButton) dialog.findViewById(R.id.right_button);
    rightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText cameraText = (EditText) dialog.findViewById(R.id.camera_value);
        // The bound is read from the platform on every click, so the index never passes the last
        // camera present at that moment.
        if(selectedCamera < Camera.getNumberOfCameras() - 1) {
          selectedCamera++;
          cameraText.setText(formatSupportedCamera(selectedCamera));
        }
      }
    });
    
    Button cancelButton = (Button) dialog.findViewById(R.id.camera_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    Button saveButton = (Button) dialog.findViewById(R.id.camera_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Editor editor = prefs.edit();
        editor.putInt("Camera", selectedCamera);
        // Effect and size indices are reset to 0 and stored with the camera because they index
        // lists obtained from the preview for the current camera, and an old index may not fit the
        // new camera's lists.
        selectedEffect = 0;
        editor.putInt("Effect", selectedEffect);
        selectedSize = 0;
        editor.putInt("Size", selectedSize);
        editor.commit();
        dialog.cancel();
        // A camera change needs a full release and reopen, not only new parameters.
        preview.releaseCamera();
        preview.initCamera();
        preview.initParams();
      }
    });

    dialog.show();
  }

  /**
   * The effect list is read once when the dialog opens, and the arrow bounds use that same list,
   * so the index stays valid while the dialog is shown.
   */
  private void handleEffect() {
    final List<String> supportedEffects = preview.getSupportedEffects();
    // A null or empty list ends here with a toast and no dialog, so nothing below has to handle an
    // empty list.
    if(supportedEffects == null || supportedEffects.isEmpty()) {
      Toast.makeText(CSActivity.this, "No supported color effects", Toast.LENGTH_SHORT).show();
      return;      
    }

    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Color Effect");
    dialog.setContentView(R.layout.effect);

    final EditText effectText = (EditText) dialog.findViewById(R.id.effect_value);
    effectText.setText(formatSupportedEffect(selectedEffect, supportedEffects));
    ImageButton leftButton = (ImageButton) dialog.findViewById(R.id.left_button);      
    
    leftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText effectText = (EditText) dialog.findViewById(R.id.effect_value);
        if(selectedEffect > 0) {  
          selectedEffect--;
          effectText.setText(formatSupportedEffect(selectedEffect, supportedEffects));
        }
      }
    });
    
    ImageButton rightButton = (ImageButton) dialog.findViewById(R.id.right_button);
    rightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText effectText = (EditText) dialog.findViewById(R.id.effect_value);
        // For a list of 4 effects the index stops at 3.
        if(selectedEffect < supportedEffects.size() - 1) {
          selectedEffect++;
          effectText.setText(formatSupportedEffect(selectedEffect, supportedEffects));
        }
      }
    });
    
    Button cancelButton = (Button) dialog.findViewById(R.id.effect_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    Button saveButton = (Button) dialog.findViewById(R.id.effect_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Editor editor = prefs.edit();
        editor.putInt("Effect", selectedEffect);
        editor.commit();
        dialog.cancel();
        // Effects are applied by reinitialising parameters only; the camera stays open.
        preview.initParams();
      }
    });

    dialog.show();
  }  
  
  /**
   * Steps image quality by 1 between 1 and 100 and applies it without reopening the camera.
   */
  private void handleQuality() {
    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Image Quality");
    dialog.setContentView(R.layout.quality);

    final EditText valueText = (EditText) dialog.findViewById(R.id.quality_value);
    valueText.setText("" + selectedQuality);
    ImageButton minusButton = (ImageButton) dialog.findViewById(R.id.minus_button);      
    
    minusButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText valueText = (EditText) dialog.findViewById(R.id.quality_value);
        // Lower bound of 1 stops the quality from reaching 0.
        if(selectedQuality > 1) {  
          selectedQuality--;
          valueText.setText("" + selectedQuality);
        }
      }
    });
    
    ImageButton plusButton = (ImageButton) dialog.findViewById(R.id.plus_button);
    plusButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText valueText = (EditText) dialog.findViewById(R.id.quality_value);
        if(selectedQuality < 100) {
          selectedQuality++;
          valueText.setText("" + selectedQuality);
        }
      }
    });
    
    Button cancelButton = (Button) dialog.findViewById(R.id.quality_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    Button saveButton = (Button) dialog.findViewById(R.id.quality_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Editor editor = prefs.edit();
        editor.putInt("ImageQuality", selectedQuality);
        editor.commit();
        dialog.cancel();
        preview.initParams();
      }
    });

    dialog.show();
  }

  /**
   * Works like the effect dialog, but over the preview's supported sizes and formatted as width by
   * height.
   */
  private void handleSize() {
    final List<Size> supportedSizes = preview.getSupportedSizes();
    // A null or empty size list shows a toast and skips the dialog.
    if(supportedSizes == null || supportedSizes.isEmpty()) {
      Toast.makeText(CSActivity.this, "No supported preview sizes", Toast.LENGTH_SHORT).show();
      return;      
    }

    final Dialog dialog = new Dialog(this);
    dialog.setTitle("Size");
    dialog.setContentView(R.layout.size);
  
    final EditText sizeText = (EditText) dialog.findViewById(R.id.size_value);
    sizeText.setText(formatSupportedSize(selectedSize, supportedSizes));
    ImageButton leftButton = (ImageButton) dialog.findViewById(R.id.left_button);      
    
    leftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText sizeText = (EditText) dialog.findViewById(R.id.size_value);
        if(selectedSize > 0) {  
          selectedSize--;
          sizeText.setText(formatSupportedSize(selectedSize, supportedSizes));
        }
      }
    });
    
    ImageButton rightButton = (ImageButton) dialog.findViewById(R.id.right_button);
    rightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText sizeText = (EditText) dialog.findViewById(R.id.size_value);
        if(selectedSize < supportedSizes.size() - 1) {
          selectedSize++;
          sizeText.setText(formatSupportedSize(selectedSize, supportedSizes));
        }
      }
    });
    
    Button cancelButton = (Button) dialog.findViewById(R.id.size_cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    Button saveButton = (Button) dialog.findViewById(R.id.size_save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Editor editor = prefs.edit();
        editor.putInt("Size", selectedSize);
        editor.commit();
        dialog.cancel();
        // A new size, like a new effect or quality, is applied through initParams alone.
        preview.initParams();
      }
    });

    dialog.show();
  }
  
  /**
   * Wires every button to its handler and loads each field from the preferences before any dialog
   * can open; the preview gets this activity as its listener so server and status events come back
   * here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");

    super.onCreate(savedInstanceState);
    // The preferences must be opened before the field loads below and before any Save handler
    // runs.
    prefs = getSharedPreferences("CameraStreamer", Context.MODE_PRIVATE);
    Log.d(TAG, "loaded preferences");
    setContentView(R.layout.main);
    Log.d(TAG, "set content view");
    // The preview view comes from the main layout, so setContentView has to run first.
    preview = (CameraPreview) findViewById(R.id.camerapreview);
    preview.setListener(this);
    Log.d(TAG, "set listener to camera preview");
    
    ImageButton settings = (ImageButton) findViewById(R.id.settings);
    
    settings.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleSettings();
      }
    });
    
    ImageButton light = (ImageButton) findViewById(R.id.light);
    
    light.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The light button swaps the main layout's background between black and white and toggles
        // lightSelection to match.
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        if(lightSelection) {
          mainLayout.setBackgroundColor(Color.BLACK);
          lightSelection = false;
          Toast.makeText(CSActivity.this, "Lights off", Toast.LENGTH_SHORT).show();    
        } else {
          mainLayout.setBackgroundColor(Color.WHITE);
          lightSelection = true;
          Toast.makeText(CSActivity.this, "Lights on", Toast.LENGTH_SHORT).show();    
        }
      }      
    });    
    
    // Missing keys fall back to no rotation for both preview and frame.
    selectedPreviewRotation = prefs.getInt("PreviewRotation", 0);
    selectedFrameRotation = prefs.getInt("FrameRotation", 0);
    
    ImageButton rotation = (ImageButton) findViewById(R.id.rotation);
    
    rotation.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleRotation();
      }
    });
    
    // Camera 0 is the default when no camera has been saved.
    selectedCamera = prefs.getInt("Camera", 0);
    ImageButton camera = (ImageButton) findViewById(R.id.camera);
    
    camera.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleCamera();
      }
    });
    
    selectedEffect = prefs.getInt("Effect", 0);    
    ImageButton effect = (ImageButton) findViewById(R.id.effect);
    
    effect.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleEffect();        
      }
    });    
    
    // A missing quality defaults to the top of the 1 to 100 range.
    selectedQuality = prefs.getInt("ImageQuality", 100);    
    ImageButton quality = (ImageButton) findViewById(R.id.quality);
    
    quality.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleQuality();        
      }
    });    
    
    selectedSize = prefs.getInt("Size", 0);

    ImageButton size = (ImageButton) findViewById(R.id.size);
    
    size.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleSize();        
      }
    });
    
    ImageButton toggle = (ImageButton) findViewById(R.id.toggle);
    
    toggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleServer();
      }
    });
    
    // The ad request lists two test device identifiers before it is built and loaded into the
    // layout's ad view.
    AdView adView = (AdView)this.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        .addTestDevice("FF80F6DE1601DBDDD687EDE2ED3CAE2D")
        .build();
    adView.loadAd(adRequest);
    
    // The camera permission is only requested here; the result is not handled in this class, and
    // 99 is the request code passed to the platform.
    if(checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 99);
    }
  }
  
  /**
   * Each start sends one screen-view hit named with this class's full name through the
   * application's tracker.
   */
  @Override
  protected void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    Tracker t = ((CSApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
    t.setScreenName(this.getClass().getName());
    t.send(new HitBuilders.AppViewBuilder().build());
  }
  
  /**
   * Decides from the listening flag, not from the button's colour; listening changes only when the
   * preview reports the MJPEG server started or stopped, so a second press before that report
   * repeats the same request.
   */
  private void toggleServer() {
    Log.d(TAG, "toggleServer");
    if(listening) {
      Log.d(TAG, "requested to stop server");
      Toast.makeText(CSActivity.this, "Stopping server...", Toast.LENGTH_SHORT).show();
      preview.stopServer();
    } else {
      Log.d(TAG, "requested to start server");
      Toast.makeText(CSActivity.this, "Starting server...", Toast.LENGTH_SHORT).show();
      preview.startServer();
    }
  }
  
  /**
   * While the server is reported active, the back key asks for confirmation instead of leaving at
   * once.
   */
  @Override
  public void onBackPressed() {
    if(listening) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      // Because setCancelable is false, the dialog can only be closed with Yes or No; Yes finishes
      // the activity, which then passes through onPause.
      alertDialogBuilder
        .setMessage("Server active. Are you sure you want to exit?")
        .setCancelable(false)
        .setPositiveButton("Yes",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              dialog.dismiss();
              CSActivity.this.finish();
            }
          })
        .setNegativeButton("No",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              dialog.dismiss();
            }
          });
  
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    } else {
      // With no server running, the back key behaves as normal.
      super.onBackPressed();
    }
  }  
  
  @Override  
  protected void onResume() {
    // Resuming only logs; a server stopped in onPause is not started again here.
    Log.d(TAG, "onResume");

    super.onResume();
  }
  
  /**
   * Stops the server whenever the activity leaves the foreground while streaming, so it does not
   * keep running in the background.
   */
  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");

    if(listening) {
      preview.stopServer();
    }
    
    super.onPause();
  }  
  
  /**
   * The text is handed to a StatusUpdater and posted, so the status view is changed on the
   * handler's thread.
   */
  @Override
  public void statusChanged(String s) {
    handler.post(new StatusUpdater(s));
  }

  /**
   * Posted through the handler like status updates so the toast is shown on the handler's thread.
   */
  @Override
  public void toasted(String s) {
    handler.post(new Toaster(s));
  }
  
  /**
   * HTTP start and stop events are only logged; the toggle colour and listening flag follow the
   * MJPEG server alone.
   */
  @Override
  public void httpStarted() {
    Log.d(TAG, "httpStarted");
  }

  @Override
  public void httpStopped() {
    Log.d(TAG, "httpStopped");
  }
  
  /**
   * Sets the toggle's red tint and the listening flag inside the same posted runnable, so the two
   * never disagree on the handler's thread.
   */
  @Override
  public void mjpegStarted() {
    Log.d(TAG, "mjpegStarted");
      
    handler.post(new Runnable() {
      @Override
      public void run() {
        ImageView toggle = (ImageView) findViewById(R.id.toggle);
        toggle.setColorFilter(Color.RED);
        // From here on the toggle button stops the server, and back and onPause treat streaming as
        // active.
        listening = true;
      }
    });
  }

  /**
   * Clearing the filter to transparent removes the red tint, and listening drops to false so the
   * next toggle starts the server.
   */
  @Override
  public void mjpegStopped() {
    Log.d(TAG, "mjpegStopped");
    
    handler.post(new Runnable() {
      @Override
      public void run() {
        ImageView toggle = (ImageView) findViewById(R.id.toggle);
        toggle.setColorFilter(Color.TRANSPARENT);
        listening = false;
      }
    });    
  }
  
  /**
   * Carries one status string to the status text view when posted; each instance holds the text
   * fixed at creation.
   */
  class StatusUpdater implements Runnable {    
    private String s;
    
    public StatusUpdater(String s) {
      this.s = s;
    }
    
    @Override
    public void run() {
      TextView status = (TextView) findViewById(R.id.status);
      status.setText(s);
    }
  }
  
  /**
   * Carries one message and shows it as a short toast against this activity when the handler runs
   * it.
   */
  class Toaster implements Runnable {
    private String s;
    
    public Toaster(String s) {
      this.s = s;
    }
    
    @Override
    public void run() {
      Toast.makeText(CSActivity.this, s, Toast.LENGTH_SHORT).show();
    }    
  }
}

// Stand-in for Google Play services' AdView, which no registry here serves: a plain View that
// the layout inflates in the banner's place. It loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    Log.d("AdView", "ad request for " + request.testDevices.size() + " test devices; no ad is loaded");
  }
}

/*
 * Renders one region row from a Properties entry, looking up a localized display name and
 * switching between a selected and an unselected look. The child views are found in
 * onFinishInflate, so showRegion may only be called on an inflated instance.
 */
package net.valdeza.turunjoukkoliikenne.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.WalletSdk;

import app.util.AssetsPropertyReader;

import java.util.Properties;

import net.valdeza.turunjoukkoliikenne.R;

public class RegionSelectLayout extends LinearLayout { 
  private TextView regionNameView;
  private ImageView selectedLogoView;
  private ImageView logoView;
  /**
   * Kept separately because showRegion needs it for color lookups and the application context.
   */
  private final Context context;

  public RegionSelectLayout(Context context) {
    super(context);
    this.context = context;
  }  

  public RegionSelectLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;    
  }  

  public RegionSelectLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;    
  }

  /**
   * The display name comes from the entry's "filename" property combined with the SDK's current
   * language, so the same entry shows different text when the language changes.
   */
  public void showRegion(Properties regionProps, boolean isActive, boolean isSelected) {
    String filename = regionProps.getProperty("filename");
    String language = WalletSdk.getInstance().getCurrentLanguage();
    String regionDisplayName = AssetsPropertyReader.getInstance().getRegionDisplayName(context.getApplicationContext(), filename, language);
    // The two logo views are toggled as a pair so exactly one is visible; a selected region also
    // gets green bold text, an unselected one the primary text color in normal weight.
    if (isSelected) {
      selectedLogoView.setVisibility(View.VISIBLE);
      logoView.setVisibility(View.GONE);
      regionNameView.setTextColor(ContextCompat.getColor(context, R.color.green));
      regionNameView.setTypeface(null, Typeface.BOLD); 
    } else {
      selectedLogoView.setVisibility(View.GONE);
      logoView.setVisibility(View.VISIBLE);
      regionNameView.setTextColor(ContextCompat.getColor(context, R.color.primaryTextColor));
      regionNameView.setTypeface(null, Typeface.NORMAL);       
    }
    regionNameView.setText(regionDisplayName);
  }
  
  @Override
   protected void onFinishInflate() {
       // After this, showRegion can reach all three child views; they stay null on an instance
       // that was never inflated.
       super.onFinishInflate();
       regionNameView = findViewById(R.id.region_name);
       selectedLogoView = findViewById(R.id.selected_logo);
       logoView = findViewById(R.id.logo);
   }    
}

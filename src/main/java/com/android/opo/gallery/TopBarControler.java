/*
 * Controls the gallery's top bar, which holds the avatar, user name, photo date and close button.
 * The close button routes to act.onClickBack(). toggle() slides the bar out or in and flips the
 * open state, so each call undoes the previous one.
 */
package com.android.opo.gallery;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.widget.img.RoundedImageView;

public class TopBarControler {
  private GalleryActivity act;
  protected RoundedImageView header;
  protected TextView unameTxt;
  protected TextView photoDate;
  private ImageView closeBtn;
  private LinearLayout parent;
  private boolean isOpen;

   public TopBarControler(GalleryActivity pAct) {
     act = pAct;
     // The bar starts shown, so the first toggle hides it.
     isOpen = true;
     parent = (LinearLayout)act.findViewById(R.id.top_content_parent);
     header = (RoundedImageView)act.findViewById(R.id.gallery_header);
     unameTxt = (TextView) act.findViewById(R.id.gallery_uname);
     photoDate = (TextView) act.findViewById(R.id.photo_date);
     closeBtn = (ImageView) act.findViewById(R.id.gallery_colse);
     closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        act.onClickBack();
      }
    });
   }
   
   public void toggle(){
     // Clears any running animation first, so a quick second toggle does not overlap the previous
     // one.
     parent.clearAnimation();
     Animation animation;
     if (isOpen) {
       parent.setVisibility(View.GONE);
       animation = AnimationUtils.loadAnimation(act, R.anim.push_up_out);
     }else {
       parent.setVisibility(View.VISIBLE);
       animation = AnimationUtils.loadAnimation(act, R.anim.push_down_in);
     }
     // Flipped before the animation starts, so isOpen already holds the bar's new state.
     isOpen = isOpen ? false : true;
     parent.startAnimation(animation);
   }
   
}

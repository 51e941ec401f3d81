/*
 * Binds the activity's root and toolbar fields to views found by id, using the window's decor view
 * when no source view is given. A missing view or a view of the wrong type fails in
 * findRequiredViewAsType. unbind clears both fields and the target, and a second call throws
 * IllegalStateException.
 */
package com.alrora.evityfields.onboarding;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrora.evityfields.R;

public class OnboardingActivity_ViewBinding implements Unbinder {
  private OnboardingActivity target;

  public OnboardingActivity_ViewBinding(OnboardingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public OnboardingActivity_ViewBinding(OnboardingActivity target, View source) {
    this.target = target;

    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    OnboardingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;
    target.toolbar = null;
  }
}

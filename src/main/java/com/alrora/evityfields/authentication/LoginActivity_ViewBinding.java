/*
 * Binds and unbinds LoginActivity's view fields for ButterKnife, looking each one up by id.
 * Constructing it fills the five fields; unbind clears them, once.
 */
package com.alrora.evityfields.authentication;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrora.evityfields.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Uses the window's decor view as the search root, so views anywhere in the activity's content
    // are found.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.logInButton = Utils.findRequiredViewAsType(source, R.id.logInButton, "field 'logInButton'", Button.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.progressIndicator = Utils.findRequiredView(source, R.id.progressScrim, "field 'progressIndicator'");
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind call throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logInButton = null;
    target.userName = null;
    target.password = null;
    target.root = null;
    target.progressIndicator = null;
  }
}

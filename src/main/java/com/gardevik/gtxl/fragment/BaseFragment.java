/*
 * Common base that holds the host activity, an auth token and a current user for subclasses. The
 * no-argument constructor leaves activity and token null; the one-argument form sets the token to
 * an empty string.
 */
package com.gardevik.gtxl.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.gardevik.gtxl.model.User;

public class BaseFragment extends Fragment {

    protected Activity mMain;
    protected String mAuthToken;
    protected User mUser;

    public BaseFragment() {

    }

    public BaseFragment(Activity main, String authToken) {
        this.mMain = main;
        this.mAuthToken = authToken;
    }

    public BaseFragment(Activity main) {
        this.mMain = main;
        this.mAuthToken = "";
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }
}

/*
 * Gives subclasses one place where every fragment lifecycle callback first runs the framework code
 * and then hands the callback's name to ApagerApp.logLifeCycle, together with the subclass's tag
 * and a shared flag. Subclasses provide the tag through getTAG and override the callbacks they
 * need, calling super to keep the logging.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.lorrefen.apager.android2.ApagerApp;

/**
 * A base class to log fragments lifecycle.
 */
public abstract class LifecycleAwareFragment extends Fragment {

    /**
     * Compile-time constant handed to every log call below; changing it here affects all
     * subclasses at once.
     */
    private static final boolean lifeCycleLogging = false;

    @Override
    public void onResume() {
        super.onResume();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onResume");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onAttachFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onCreateView");
        // Returns no view, so a subclass that shows a layout must override this.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ApagerApp.logLifeCycle(lifeCycleLogging, getTAG(), "onDetach");
    }

    /**
     * Tag used for each lifecycle log line of the subclass.
     */
    abstract protected String getTAG();
}

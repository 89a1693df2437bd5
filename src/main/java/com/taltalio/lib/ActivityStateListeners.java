/*
 * Fans activity lifecycle callbacks out to listeners held by weak reference, so registration alone
 * does not keep a listener alive. A host forwards its own lifecycle calls here, and each pass
 * skips references whose listener has been collected. Listeners registered with unregisterOnStop
 * receive that onStop and are then dropped. Only OnActivityStateListenerAll implementations get
 * onDestroy and onConfigurationChanged, and the nested adapter classes supply empty bodies so
 * callers override only what they need.
 */
package com.taltalio.lib;

import android.content.res.Configuration;

import com.fentavik.lib.GenericUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityStateListeners {
	public static class SimpleActivityStateListener implements ActivityStateListeners.OnActivityStateListener{
		public void onResume(){}
		public void onPause(){}
		public void onStart(){}
		public void onStop(){};
	}

	
	public interface OnActivityStateProvider{
		void registerStateListener(OnActivityStateListener listener);
		void unregisterStateListener(OnActivityStateListener listener);
	}
	public interface OnActivityStateListener{
		void onResume();
		void onPause();
		void onStart();
		void onStop();
	}

	/**
	 * No-op adapter for the full interface, so subclasses also receive onDestroy and
	 * onConfigurationChanged dispatches.
	 */
	public static class OnActivityStateListenerSimple implements OnActivityStateListenerAll{
		public void onResume(){};
		public void onPause(){};
		public void onStart(){};
		public void onStop(){};
		public void onConfigurationChanged(Configuration newConfig){};
		public void onDestroy(){};
	}
	public interface OnActivityStateListenerAll extends OnActivityStateListener{
		void onConfigurationChanged(Configuration newConfig);
		void onDestroy();
	}
	

	
	/* state listeners  */
	protected List<WeakReference<OnActivityStateListener>> _listeners = new ArrayList<WeakReference<OnActivityStateListener>>(); 
	/**
	 * Holds the same WeakReference objects that are in _listeners, and WeakReference does not
	 * override equals, so remove matches entries by identity.
	 */
	protected List<WeakReference<OnActivityStateListener>> _unregisterOnStopListeners = new ArrayList<WeakReference<OnActivityStateListener>>();
	/**
	 * Matches by ==, so distinct listeners that compare equal get separate entries; returns null
	 * when nothing matches, including after the listener was collected.
	 */
	protected WeakReference<OnActivityStateListener> getReferenceFor(OnActivityStateListener listener){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l == listener) return r;
		}
		return null;
	}
	public void registerListener(OnActivityStateListener listener){
		registerListener(listener, /* unregisterOnStop */false);
	}
	/**
	 * Registering a listener already present does nothing, so a second call cannot turn
	 * unregisterOnStop on or off for it.
	 */
	public void registerListener(OnActivityStateListener listener, boolean unregisterOnStop){
		WeakReference<OnActivityStateListener> r = getReferenceFor(listener);
		if(r == null){
			r = new WeakReference<OnActivityStateListener>(listener);
			_listeners.add(r);
			if(unregisterOnStop) _unregisterOnStopListeners.add(r);
		}		
	}
	public void unregisterListener(OnActivityStateListener listener){
		WeakReference<OnActivityStateListener> r = getReferenceFor(listener);
		if(r != null){
			_listeners.remove(r);
			_unregisterOnStopListeners.remove(r);
		}
	}
	public void onResume(){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null) l.onResume();
		}
	}
	public void onPause(){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null) l.onPause();
		}
	}
	public void onStart(){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null) l.onStart();
		}
	}
	public void onStop(){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null) l.onStop();
		}
		// Runs after the notification loop so one-shot listeners still receive this onStop before
		// they leave both lists.
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_unregisterOnStopListeners)){
			_listeners.remove(r);
			_unregisterOnStopListeners.remove(r);
		}
		
	}
	/**
	 * Listeners that implement only OnActivityStateListener are passed over here and in
	 * onConfigurationChanged.
	 */
	public void onDestroy(){
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null && l instanceof OnActivityStateListenerAll ) ((OnActivityStateListenerAll)l).onDestroy();
		}
	}
	public void onConfigurationChanged(Configuration newConfig) {
		for(WeakReference<OnActivityStateListener> r: GenericUtils.copy(_listeners)){
			OnActivityStateListener l = r.get();
			if(l != null && l instanceof OnActivityStateListenerAll ) ((OnActivityStateListenerAll)l).onConfigurationChanged(newConfig);
		}
	}

}

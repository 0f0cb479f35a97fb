package fr.talrira.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's event buses. A subscriber's public one-argument methods are found by name:
 * onEvent runs on the posting thread, onEventMainThread on the main thread, onEventBackgroundThread
 * on a background thread when posted from the main thread (else on the posting thread), and
 * onEventAsync always on a pooled thread, which may block. An event reaches the handlers of its class
 * and of all its supertypes. A Sticky event is kept and handed to later subscribers until removed.
 */
public enum Events {
	MAIN, DATA, GEOLOCATION, MAPVIEW;

	public interface Event {}

	public interface Sticky extends Event {
		enum DataSourceSelectionEvent implements Sticky { NONE, OFFLINE, ONLINE }
	}

	private enum Mode { POSTING, MAIN_THREAD, BACKGROUND, ASYNC }

	private static final String[] NAMES = {"onEvent", "onEventMainThread", "onEventBackgroundThread", "onEventAsync"};
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static Handler sMainHandler;

	private static final class Subscription {
		final Object subscriber;
		final Method method;
		final Mode mode;
		Subscription(Object subscriber, Method method, Mode mode) {
			this.subscriber = subscriber; this.method = method; this.mode = mode;
		}
	}

	private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Object> mSticky = new ConcurrentHashMap<>();

	public synchronized void register(Object subscriber) {
		if(isRegistered(subscriber))
			return;
		List<Subscription> added = new ArrayList<>();
		for(Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for(Method m : c.getDeclaredMethods()) {
				int mode = java.util.Arrays.asList(NAMES).indexOf(m.getName());
				if(mode < 0 || m.getParameterTypes().length != 1 || !Modifier.isPublic(m.getModifiers())
						|| Modifier.isStatic(m.getModifiers()) || m.isBridge() || isOverridden(added, m))
					continue;
				// Subscribers may be anonymous or private nested classes: the JVM checks access to them.
				m.setAccessible(true);
				added.add(new Subscription(subscriber, m, Mode.values()[mode]));
			}
		}
		mSubscriptions.addAll(added);
		for(Object sticky : mSticky.values())
			for(Subscription s : added)
				if(s.method.getParameterTypes()[0].isInstance(sticky))
					deliver(s, sticky);
	}

	private static boolean isOverridden(List<Subscription> added, Method m) {
		for(Subscription s : added)
			if(s.method.getName().equals(m.getName()) && s.method.getParameterTypes()[0] == m.getParameterTypes()[0])
				return true;
		return false;
	}

	public synchronized void unregister(Object subscriber) {
		for(Subscription s : mSubscriptions)
			if(s.subscriber == subscriber)
				mSubscriptions.remove(s);
	}

	public boolean isRegistered(Object subscriber) {
		for(Subscription s : mSubscriptions)
			if(s.subscriber == subscriber)
				return true;
		return false;
	}

	public void post(Object event) {
		if(event instanceof Sticky)
			mSticky.put(event.getClass(), event);
		Set<Class<?>> types = new LinkedHashSet<>();
		collectTypes(event.getClass(), types);
		for(Subscription s : mSubscriptions)
			if(types.contains(s.method.getParameterTypes()[0]))
				deliver(s, event);
	}

	/** Forgets a sticky event, so that later subscribers do not receive it. */
	public void remove(Object event) {
		Iterator<Object> it = mSticky.values().iterator();
		while(it.hasNext())
			if(it.next().equals(event))
				it.remove();
	}

	private static void collectTypes(Class<?> c, Set<Class<?>> types) {
		if(c == null || !types.add(c))
			return;
		collectTypes(c.getSuperclass(), types);
		for(Class<?> i : c.getInterfaces())
			collectTypes(i, types);
	}

	private void deliver(final Subscription s, final Object event) {
		final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
		final Runnable call = new Runnable() {
			@Override public void run() {
				if(isRegistered(s.subscriber))
					invoke(s, event);
			}
		};
		switch(s.mode) {
			case MAIN_THREAD:
				if(onMain)
					invoke(s, event);
				else
					mainHandler().post(call);
				break;
			case BACKGROUND:
				if(onMain)
					POOL.execute(call);
				else
					invoke(s, event);
				break;
			case ASYNC:
				POOL.execute(call);
				break;
			default:
				invoke(s, event);
		}
	}

	private static synchronized Handler mainHandler() {
		if(sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper())
			sMainHandler = new Handler(Looper.getMainLooper());
		return sMainHandler;
	}

	private void invoke(Subscription s, Object event) {
		try {
			s.method.invoke(s.subscriber, event);
		} catch(InvocationTargetException e) {
			Log.e("Events", name() + ": " + s.method + " failed on " + event, e.getCause());
		} catch(IllegalAccessException e) {
			Log.e("Events", name() + ": " + s.method + " is not accessible", e);
		}
	}
}

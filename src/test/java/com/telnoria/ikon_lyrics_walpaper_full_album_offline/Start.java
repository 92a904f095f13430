package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as Android (here Robolectric) plays it: runs the script named by -Dscript, one
 * command a line (startservice, push, pull), delivers every started service's intents, destroys a
 * service that stopped itself, runs the loopers until idle, and prints each public local broadcast.
 * Run it as {@code mvn -q test -Dtest=Start -Dscript=FILE}. Tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private int startId;

	public Start()
	{
		// AsyncTasks run their background part when executed; their results come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a new process: no receivers are left from an earlier run in this JVM
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (Class<?> owner : new Class<?>[] {AudioCacheService.class, PlaylistManager.class})
		{
			for (Field field : owner.getFields())
			{
				if (field.getName().startsWith("BROADCAST_") || field.getName().startsWith("ACTION_BROADCAST_"))
				{
					try
					{
						filter.addAction((String) field.get(null));
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				Map<String, Object> extras = new LinkedHashMap<>();
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					for (String key : bundle.keySet())
					{
						extras.put(key, bundle.get(key));
					}
				}
				System.out.println("broadcast " + intent.getAction() + " " + extras);
			}
		}, filter);
	}

	@Test
	public void run() throws IOException
	{
		String script = System.getProperty("script");
		if (script == null)
		{
			throw new IllegalArgumentException("Name the script: -Dscript=FILE");
		}
		for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().length() > 0 && !line.trim().startsWith("#"))
			{
				command(line.trim());
			}
		}
	}

	/**
	 * Runs one command of a script, then plays until nothing is left to do.
	 */
	void command(String line) throws IOException
	{
		String[] words = line.split("\\s+");
		if ("push".equals(words[0]))
		{
			Files.copy(new File(words[1]).toPath(), app.getFileStreamPath(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else
		if ("pull".equals(words[0]))
		{
			Files.copy(app.getFileStreamPath(words[1]).toPath(), new File(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else
		if ("startservice".equals(words[0]))
		{
			Intent intent = new Intent();
			for (int i = 1; i < words.length; i++)
			{
				String option = words[i];
				if ("-n".equals(option))
				{
					String name = words[++i];
					intent.setClassName(app, name.contains(".") && !name.startsWith(".") ? name : getClass().getPackage().getName() + "." + name.replaceFirst("^\\.", ""));
				} else
				if ("-a".equals(option))
				{
					intent.setAction(words[++i]);
				} else
				if ("--es".equals(option))
				{
					intent.putExtra(words[++i], words[++i]);
				} else
				if ("--ez".equals(option))
				{
					intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
				} else
				if ("--ei".equals(option))
				{
					intent.putExtra(words[++i], Integer.parseInt(words[++i]));
				} else
				if ("--el".equals(option))
				{
					intent.putExtra(words[++i], Long.parseLong(words[++i]));
				} else
				{
					throw new IllegalArgumentException("Unknown option " + option + " in: " + line);
				}
			}
			app.startService(intent);
		} else
		{
			throw new IllegalArgumentException("Unknown command: " + line);
		}
		play();
	}

	/**
	 * Delivers started services' intents and runs every looper until nothing is left to do.
	 */
	void play()
	{
		boolean busy = true;
		while (busy)
		{
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				deliver(intent);
				busy = true;
			}
			for (ServiceController<? extends Service> controller : services.values())
			{
				// an IntentService works on its own looper's thread: wait until that looper is idle
				if (controller.get() instanceof IntentService)
				{
					Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(looper).idle();
				}
			}
			ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
			if (!main.isIdle())
			{
				main.idle();
				busy = true;
			}
			for (Class<?> type : new ArrayList<>(services.keySet()))
			{
				ServiceController<? extends Service> controller = services.get(type);
				if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(app).peekNextStartedService() == null)
				{
					services.remove(type);
					controller.destroy();
					busy = true;
				}
			}
		}
	}

	private void deliver(Intent intent)
	{
		try
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null)
			{
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("No such service: " + intent.getComponent(), e);
		}
	}

	/**
	 * @return the last broadcast of the action that the app sent, or null.
	 */
	Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			if (action.equals(intent.getAction()))
			{
				found = intent;
			}
		}
		return found;
	}

	/**
	 * @return the running instance of the service class, or null.
	 */
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type);
		return controller != null ? type.cast(controller.get()) : null;
	}
}

package com.obviZo;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obviZo.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device would do it: the stand-in server runs, bound services are created
 * and connected, and each started intent reaches its service.
 */
final class Host
{
	private final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Class<? extends Service>, String> BIND_ACTIONS = new LinkedHashMap<>();

	static
	{
		BIND_ACTIONS.put(AudioService.class, "com.obviZo.audio.action.START");
		BIND_ACTIONS.put(AudioCacheService.class, null);
	}

	Host() throws IOException
	{
		StubServer.startDefault();
		// As a device's decoder would: every track plays for five seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// An asset's descriptor is known by its place in the app's assets, as a decoder reads it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Background tasks finish before their results are posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Class<? extends Service> type : BIND_ACTIONS.keySet())
		{
			start(type);
		}
	}

	/** A new process: the cache's records live on only in its saved file. */
	void restart(Class<? extends Service> type)
	{
		services.get(type).onDestroy();
		run();
		AudioCacheService.registerCache("audio_cache.dat", null);
		start(type);
	}

	private void start(Class<? extends Service> type)
	{
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type).setAction(BIND_ACTIONS.get(type)), new ComponentName(app, type), service.onBind(new Intent()));
	}

	/**
	 * Delivers the started intents, and what they lead to, until nothing is left to do. As on a
	 * device, each intent reaches its service at once, and an IntentService's worker then runs.
	 */
	@SuppressWarnings("unchecked")
	void run()
	{
		for (int round = 0; round < 100; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<IntentService> workers = new ArrayList<>();
			boolean delivered = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true)
			{
				if (isBinding(intent))
				{
					// Robolectric lists a binding among the started services; a device does not start it.
					continue;
				}
				try
				{
					Class<?> type = Class.forName(intent.getComponent().getClassName());
					if (IntentService.class.isAssignableFrom(type))
					{
						IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
						// As on a device, every intent reaches its service before a worker handles one.
						shadowOf(worker(service)).pause();
						service.onStartCommand(intent, 0, 1);
						workers.add(service);
					}
					else
					{
						services.get(type).onStartCommand(intent, 0, 1);
					}
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			if (!delivered)
			{
				return;
			}
			for (IntentService service : workers)
			{
				idleWorker(service);
				service.onDestroy();
			}
		}
	}

	private static boolean isBinding(Intent intent)
	{
		for (Map.Entry<Class<? extends Service>, String> binding : BIND_ACTIONS.entrySet())
		{
			if (intent.filterEquals(new Intent(RuntimeEnvironment.getApplication(), binding.getKey()).setAction(binding.getValue())))
			{
				return true;
			}
		}
		return false;
	}

	/** Waits till the service's worker thread has handled its intent. */
	private static void idleWorker(IntentService service)
	{
		shadowOf(worker(service)).idle();
	}

	private static Looper worker(IntentService service)
	{
		try
		{
			java.lang.reflect.Field worker = IntentService.class.getDeclaredField("mServiceLooper");
			worker.setAccessible(true);
			return (Looper) worker.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	AudioService audioService()
	{
		return (AudioService) services.get(AudioService.class);
	}
}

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
import java.util.HashMap;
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
	private static final Map<Class<?>, String> BIND_ACTIONS = new HashMap<>();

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
		for (Class<? extends Service> type : java.util.Arrays.asList(AudioService.class, AudioCacheService.class))
		{
			Service service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type).setAction(BIND_ACTIONS.get(type)), new ComponentName(app, type), service.onBind(new Intent()));
		}
	}

	/** Delivers the started intents, and what they lead to, until nothing is left to do. */
	void run()
	{
		for (int round = 0; round < 100; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			try
			{
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type))
				{
					IntentService service = (IntentService) Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
					service.onStartCommand(intent, 0, 1);
					// The intent is handled on the service's own worker thread; wait till it is idle.
					java.lang.reflect.Field worker = IntentService.class.getDeclaredField("mServiceLooper");
					worker.setAccessible(true);
					shadowOf((Looper) worker.get(service)).idle();
					service.onDestroy();
				}
				else
				{
					services.get(type).onStartCommand(intent, 0, 1);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	AudioService audioService()
	{
		return (AudioService) services.get(AudioService.class);
	}
}

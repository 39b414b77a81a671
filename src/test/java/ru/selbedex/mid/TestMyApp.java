package ru.selbedex.mid;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.db.RFPersonalDataHelper;
import sun.misc.Unsafe;

/**
 * MyApp as after a new process start, for each test: Robolectric runs all tests of a JVM in one
 * class loader, so the static state that the previous test's app left (OrmLite's helper, the
 * models' DAOs on closed databases, singletons, contexts, flags) is cleared or reconnected first.
 * It also starts the manifest's content providers, as Android does. Robolectric takes this class
 * in place of MyApp by its name.
 */
public class TestMyApp extends MyApp {
    private final List<Field> referenceDaos = new ArrayList<>();

    @Override
    public void onCreate() {
        try {
            restartProcess();
            // Android starts the manifest's providers (the lifecycle-process initializer among
            // them) before the application's onCreate; Robolectric does not.
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers)
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            super.onCreate();
            for (Field field : referenceDaos)
                field.set(null, DataHelperFactory.getRFDataHelper().getDao(((Dao<?, ?>) field.get(null)).getDataClass()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void restartProcess() throws Exception {
        Field personalField = DataHelperFactory.class.getDeclaredField("sRFPersonalDataHelper");
        personalField.setAccessible(true);
        OrmLiteSqliteOpenHelper oldPersonal = (OrmLiteSqliteOpenHelper) personalField.get(null);
        OpenHelperManager.setOpenHelperClass(null);
        OpenHelperManager.setHelper(null);
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        ((LifecycleRegistry) process.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(Class.forName("androidx.lifecycle.LifecycleDispatcher"),
                "sInitialized")).set(false);
        if (oldPersonal == null)
            return;
        // MyApp.onCreate gets this same helper from OpenHelperManager.
        RFPersonalDataHelper personal = OpenHelperManager.getHelper(this, RFPersonalDataHelper.class);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Path classes = Paths.get("target/classes/ru/selbedex/mid");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                String name = "ru.selbedex.mid." + classes.relativize(file).toString()
                        .replace(".class", "").replace(File.separatorChar, '.');
                Class<?> type = Class.forName(name, false, getClassLoader());
                if (unsafe.shouldBeInitialized(type) || type == DataHelperFactory.class)
                    continue;
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    Class<?> kind = field.getType();
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()
                            || kind == String.class || kind.isPrimitive() && kind != boolean.class)
                        continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Dao && ((Dao<?, ?>) value).getConnectionSource() == oldPersonal.getConnectionSource())
                        field.set(null, personal.getDao(((Dao<?, ?>) value).getDataClass()));
                    else if (value instanceof Dao)
                        referenceDaos.add(field);
                    // LocationHelper's manager becomes the new app's; its listener holds no state.
                    else if (value instanceof LocationManager)
                        field.set(null, getSystemService(LOCATION_SERVICE));
                    else if (!(value instanceof LocationListener))
                        field.set(null, kind == boolean.class ? false : null);
                }
            }
        }
    }
}

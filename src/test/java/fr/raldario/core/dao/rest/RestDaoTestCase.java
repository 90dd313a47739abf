package fr.raldario.core.dao.rest;

import android.app.Application;
import android.content.Context;

import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the rest DAOs against the laboratory server stand-in, started on a free loopback port and
 * reached through Environment.URL, with the seeded sampler "ide1" logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class RestDaoTestCase {

    protected Context mContext;
    protected Environment mEnvironment;

    @Before
    public void startServer() throws IOException {
        Environment.URL = "http://localhost:" + LabServer.start(0) + "/%1$s";
        mContext = RuntimeEnvironment.getApplication();
        mEnvironment = environment("secret1");
        RestManager.init(mContext, mEnvironment);
        ThuitCoreDatabaseHelper.init(mContext, mEnvironment);
    }

    @After
    public void stopServer() {
        DatabaseHelper.getInstance(mContext, mEnvironment).close();
        LabServer.reset();
    }

    /** The environment of sampler 100 ("ide1") with that password, as the login screen makes it. */
    protected Environment environment(final String pPassword) {
        final SamplerBeans sampler = new SamplerBeans();
        sampler.setMnemonic("ide1");
        // Server key 100 is the value that CoreRestDaoTest expects connect to return.
        sampler.setServerPK("100");
        final Environment environment = new Environment();
        environment.setUser(sampler);
        environment.setPassword(pPassword);
        environment.setLabo(LabServer.laboratory());
        environment.setApi(Environment.API);
        environment.setUrl(Environment.URL);
        environment.setLang(-280L);
        environment.setRootApplication(Environment.ROOT_APPLICATION);
        return environment;
    }
}

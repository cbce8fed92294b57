package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base of the tests: one context for the whole run, as a host keeps one, a logged-in user, and
 * helpers to put artifacts into the repository and to build processes.
 */
public abstract class TestSupport {

    public static final ArtifactType SERVICE = new ArtifactType("service", "Business Service");
    public static final ArtifactType DOCUMENT = new ArtifactType("document", "Document");
    public static final String DOMAIN = "default";

    private static ClassPathXmlApplicationContext context;

    protected static synchronized <T> T bean(Class<T> type) {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("test-context.xml");
        }
        return context.getBean(type);
    }

    /**
     * Automatic actions run in the test's thread, so their effects can be read at once.
     */
    @Before
    public void setUpSupport() {
        login("alice", "developers");
        bean(CallContext.class).put(LifecycleEventListener.CCTX_AUTOMATIC_ACTION_IN_THE_SAME_TX, Boolean.TRUE);
        bean(CallContext.class).remove(LifecycleEventListener.CCTX_NOTIFICATION_DISABLED);
        EventDispatcher.clear();
        TestAutomaticAction.CALLS.clear();
        TestAutomaticAction.SEEN.clear();
        bean(TestPlugins.Listener.class).heard.clear();
        bean(TestPlugins.StageListener.class).heard.clear();
    }

    /**
     * Logs in the user with the given groups; roles of the default domain follow "role:".
     */
    protected static void login(String name, String... groupsAndRoles) {
        Set<String> groups = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        for (String entry : groupsAndRoles) {
            if (entry.startsWith("role:")) {
                roles.add(entry.substring(5));
            } else {
                groups.add(entry);
            }
        }
        SecurityContext.setCurrent(new SecurityContext(name, groups, Collections.singletonMap(DOMAIN, roles)));
    }

    protected static ArtifactBase artifact(ArtifactType type, String name) {
        ArtifactBase artifact = new ArtifactBase(PropertiesUtil.newUuid(), name, type, DOMAIN);
        artifact.set_owner("alice");
        bean(RepositoryService.class).saveArtifact(artifact);
        return artifact;
    }

    protected static Category stage(String val) {
        return new Category(val, val.substring(0, 1).toUpperCase() + val.substring(1));
    }

    /**
     * A process for the type whose stages follow each other by approval, the first one initial.
     */
    protected static GovernanceProcess process(ArtifactType type, String... stages) {
        GovernanceProcess process = new GovernanceProcess();
        process.setName(type.getId() + " process");
        process.setPrimaryArtifactType(type);
        process.getApplicableTo().add(type);
        GovernanceState previous = null;
        for (String val : stages) {
            GovernanceState state = new GovernanceState(stage(val), process);
            process.getStates().add(state);
            if (previous != null) {
                previous.addNextState(state);
            }
            previous = state;
        }
        return process;
    }

    /**
     * The process, saved and published.
     */
    protected static GovernanceProcess published(GovernanceProcess process) {
        bean(ManageProcessApi.class).publishAndSaveProcess(process);
        return process;
    }

    /**
     * A type of its own, so that processes other tests leave behind do not fit it.
     */
    protected static ArtifactType newType() {
        String id = PropertiesUtil.newUuid().toString().substring(0, 8);
        return new ArtifactType(id, "Type " + id);
    }

    protected static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}

package kd.scm.pmm.formplugin;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;

/** Every test starts on an empty platform. */
public abstract class HostTest {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }
}

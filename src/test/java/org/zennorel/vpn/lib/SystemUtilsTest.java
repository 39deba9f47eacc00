package org.zennorel.vpn.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemUtilsTest {

    /** A write that fails (here on a full device) still closes the file it opened. */
    @Test
    public void aFailedWriteLeavesNoFileOpen() {
        File full = new File("/dev/full");
        assertNull(SystemUtils.copyAsset(RuntimeEnvironment.getApplication(), "ss-tunnel/ss-tunnel.conf", full.getPath()));
        SystemUtils.writeStringToFile("content", full);
        assertEquals(0, openDescriptorsOn(full));
    }

    private static int openDescriptorsOn(File file) {
        int count = 0;
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).toString().equals(file.getPath())) {
                    count++;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }
}

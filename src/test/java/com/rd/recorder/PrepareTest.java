/*
 * Checks that opening the preview with permissions opens camera 0 and reports success, and that
 * without them the missing ones are named and no view is added.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    private Host host;

    @After
    public void tearDown() {
        host.exit();
    }

    @Test
    public void prepareOpensTheCameraAndReportsIt() throws Exception {
        host = new Host(true).open();
        assertEquals("prepared 1 打开预览成功", host.last());
        assertTrue(host.view().camera != null);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void prepareWithoutPermissionsNamesTheMissingOnes() throws Exception {
        host = new Host(false);
        host.prepare();
        assertEquals("permission -101 请打开 存储、相机、麦克风 权限", host.last());
        // The refused prepare leaves the host layout without a preview view.
        assertEquals(0, host.layout.getChildCount());
    }
}

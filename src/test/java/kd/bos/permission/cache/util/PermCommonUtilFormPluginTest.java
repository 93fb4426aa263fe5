/*
 * Checks PermCommonUtil's form-side rules: who may open the super-user page, cancelling a form for
 * users who are not admins, redirecting to a page already open, and splitting grant-tree node ids.
 * Page is a minimal IFormView that records activations and the views sent to it, and resolves only
 * page id P1. scheme rebuilds the admin scheme, its entry and optional super-user card detail, the
 * user admin tags and the user names, clearing the old-admin cache after writing its disabled
 * flag. Tests log in before reading admin state, and log in again after granting admin rights.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilFormPluginTest {
    // The host's open pages: one known page id, and the actions sent and activations seen.
    private static class Page implements IFormView {
        /**
         * Holds "activate" for each activate call and each view passed to sendFormAction, in call
         * order.
         */
        final List<Object> events = new ArrayList<>();
        /**
         * The page returned for id P1.
         */
        Page other;

        public void activate() {
            events.add("activate");
        }

        public IPageCache getPageCache() {
            return null;
        }

        public IFormView getViewNoPlugin(String pageId) {
            // Every id other than P1 resolves to null, which the unknown-page case uses.
            return "P1".equals(pageId) ? other : null;
        }

        public void sendFormAction(IFormView view) {
            events.add(view);
        }
    }

    // Scheme 7801 is enabled; admin type 40 holds perm_superusercard, tagged on users 7802 and 7803.
    private static void scheme(boolean withSuperUserCard) {
        TestSupport.clear("t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_adminschemedetail", "t_perm_useradmintag",
                "t_perm_oldadminenable", "t_perm_admingroup", "t_perm_useradmingroup");
        // Old admin mode is switched off and its cached flag cleared so this value is read.
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (7801, '1')");
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (7801, 7811, 40)");
        if (withSuperUserCard) {
            // Only with this detail does admin type 40 hold perm_superusercard.
            TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid) VALUES (7811, 7821, 'A', 'perm_superusercard', 'P')");
        }
        // 7803's tag carries a trailing space, yet the refusal message below still names Bob, so
        // such a tag still counts.
        TestSupport.insert("INSERT INTO t_perm_useradmintag (fid, fadmintag, fuserid) VALUES (7831, '40', 7802), (7832, '40 ', 7803)");
        TestSupport.clear("t_sec_user", "t_sec_user_l");
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber) VALUES (7802, 'u2'), (7803, 'u3')");
        // These names feed the refusal message.
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (7802, 'zh_CN', 'Ann'), (7803, 'zh_CN', 'Bob')");
    }

    // J70: only users tagged with a type that holds the super-user card may open that page
    @Test
    void superUserPageIsForTheTaggedUsers() {
        TestSupport.login(7802L);
        scheme(true);
        // 7802 is tagged, so an empty string means access is allowed.
        assertEquals("", PermCommonUtil.validateOpenSuperUserPage());
        TestSupport.login(7804L);
        String message = PermCommonUtil.validateOpenSuperUserPage();
        // An untagged user gets a message naming the tagged users, with no separator left at its
        // end.
        assertTrue(message.contains("Ann") && message.contains("Bob") && !message.endsWith("、"), message);
        scheme(false);
        // Without the card no one qualifies, so a fixed message comes back.
        assertEquals("您无法使用该功能。", PermCommonUtil.validateOpenSuperUserPage());
    }

    // J70: a form is closed to users who are neither admins nor user 10
    @Test
    void formIsCancelledForNonAdmins() {
        TestSupport.login(7805L);
        scheme(false);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs();
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
        // 7805 is in no admin group, so the open is cancelled with that message.
        assertTrue(e.isCancel());
        assertEquals("当前用户不是虚拟管理员，不能使用虚拟管理员功能。", e.getCancelMessage());
        // An admin group of type 40 under enabled scheme 7801, with 7805 added to it on the next
        // line.
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fparentid, flevel, fadmintype, fadminscheme) VALUES (7841, 0, 1, 40, 7801)");
        TestSupport.insert("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (7851, 7805, 7841)");
        TestSupport.login(7805L);
        PreOpenFormEventArgs admin = new PreOpenFormEventArgs();
        PermCommonUtil.showMesIfUserIsNotAdmin(admin);
        assertFalse(admin.isCancel());
        // User 10 passes without any admin group.
        TestSupport.login(10L);
        PreOpenFormEventArgs cosmic = new PreOpenFormEventArgs();
        PermCommonUtil.showMesIfUserIsNotAdmin(cosmic);
        assertFalse(cosmic.isCancel());
    }

    // J70: an open page is activated and sent to; an unknown page id does nothing
    @Test
    void redirectActivatesTheOpenPage() {
        Page cur = new Page();
        cur.other = new Page();
        // P1 resolves to cur.other: it is activated once and cur sends it as a form action.
        PermCommonUtil.redirectToExistedPage("P1", cur);
        assertEquals(1, cur.other.events.size());
        assertSame(cur.other, cur.events.get(0));
        PermCommonUtil.redirectToExistedPage("P2", cur);
        // P2 resolves to nothing, so neither page records a new event.
        assertEquals(1, cur.events.size());
    }

    // J70: tree node ids split into app, entity and item
    @Test
    void nodeIdsSplitIntoTheirParts() {
        // permitem ids read item@entity|app and come back as app, entity, item.
        assertArrayEquals(new String[] {"app1", "ent_a", "P1"}, PermCommonUtil.getPermInfoFromNodeId("permitem#", "permitem#P1@ent_a|app1"));
        assertArrayEquals(new String[] {"app1", "ent_a"}, PermCommonUtil.getPermInfoFromNodeId("entity#", "entity#ent_a@app1"));
        assertArrayEquals(new String[] {"app1"}, PermCommonUtil.getPermInfoFromNodeId("app#", "app#app1"));
        assertArrayEquals(new String[] {"c1"}, PermCommonUtil.getPermInfoFromNodeId("cloud#", "cloud#c1"));
        // An unknown prefix gives null.
        assertNull(PermCommonUtil.getPermInfoFromNodeId("other#", "other#x"));
    }
}

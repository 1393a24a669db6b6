/*
 * Guards editing of a task flow record (entity eb_bgmtaskflow) with a platform data mutex keyed by
 * task flow id and model under the alter operation. lock, unlock and getLockInfo each open a
 * DataMutex in try-with-resources and wrap a close failure in RuntimeException. checkIsLock and
 * checkIsLockInPage read the lock info and try to release locks older than LOCK_KEEP_TIME_MS. For
 * a live lock, checkIsLock throws a business exception through showTips, while checkIsLockInPage
 * switches the page to read-only.
 */
package kd.epm.eb.business.taskflow;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;

public class TaskFlowLockHelper {


    /**
     * Maximum lock age comes from the mutex.maxkeeptime_h system property in hours, default 8,
     * converted to milliseconds: 8 * 60 * 60 * 1000 = 28,800,000. A non-numeric property makes
     * class initialisation fail.
     */
    private static final long LOCK_KEEP_TIME_MS = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60 * 60 * 1000;

    public static boolean lock(Long taskFlowId, Long model) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            boolean ss =
                    dataMutex.require(String.valueOf(taskFlowId), String.valueOf(model), "eb_bgmtaskflow", "alter", true);
            return ss;
        } catch (IOException e) {
            throw new RuntimeException("IOException when closing data mutex!", e);
        }
    }

    public static boolean unlock(Long taskFlowId, Long model) {
        Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
        String userId = lockInfo.get("userid");
        // The lock is released only when the stored userid matches the current user. A lock held
        // by someone else, or no lock at all, yields false without touching the mutex.
        if (userId != null) {
            if (userId.equals(UserUtils.getUserId().toString())) {
                try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                    boolean ss = dataMutex.release(String.valueOf(taskFlowId), "eb_bgmtaskflow", "alter");
                    return ss;
                } catch (IOException e) {
                    throw new RuntimeException("IOException when closing data mutex!", e);
                }
            }
        }
        return false;
    }

    public static Map<String, String> getLockInfo(Long taskFlowId, Long model) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            Map<String, String> lockInfo =
                    dataMutex.getLockInfo(String.valueOf(taskFlowId), String.valueOf(model), "eb_bgmtaskflow");
            // A null from the mutex becomes an empty map, so callers can use size and get without
            // null checks.
            lockInfo = lockInfo == null ? Collections.emptyMap() : lockInfo;
            return lockInfo;
        } catch (IOException e) {
            throw new RuntimeException("IOException when closing data mutex!", e);
        }
    }

    public static void checkIsLock(Long taskFlowId, Long model) {
        Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
        if (lockInfo.size() == 0) {
            return;
        }
        String lockTime = lockInfo.get("lockedTime");
        // With the default limit, a lock taken nine hours ago is 32,400,000 ms old, above
        // 28,800,000, so unlock is attempted and the method returns without a tip. That unlock
        // succeeds only for the lock owner.
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(taskFlowId, model);
            return;
        }
        // A live lock raises the exception from showTips even when the current user holds it,
        // unlike checkIsLockInPage.
        showTips(lockInfo, taskFlowId);
    }

    public static void checkIsLockInPage(Long taskFlowId, Long model, IFormView view) {
        Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
        if (lockInfo.size() == 0) {
            return;
        }
        String lockTime = lockInfo.get("lockedTime");
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(taskFlowId, model);
            return;
        }
        if (lockInfo.size() == 0) {
            return;
        }

        Long userId = IDUtils.toLong(lockInfo.get("userid"));
        // The owner keeps full editing. Anyone else has the save button, base info panel and node
        // entry disabled and the toolbar hidden, sees a tip, and the page cache flag
        // checkIsLockInPage is set to false.
        if (UserUtils.getUserId().equals(userId)) {
            return;
        }
        String username = getOrgNameById(userId);
        String msg;
        if (username == null) {
            msg = ResManager.loadResFormat("用户id为%1正在编辑，只能查看。",
                    "TaskFlowLockHelper_4", "epm-eb-business", userId);

        } else {
            msg = ResManager.loadResFormat("用户%1正在编辑，只能查看。",
                    "TaskFlowLockHelper_3", "epm-eb-business", username);
        }
        view.setEnable(false, "btn_save", "baseinfoflex", "nodeentry");
        view.setVisible(false, "advcontoolbarap");
        view.showTipNotification(msg);
        view.getPageCache().put("checkIsLockInPage", "false");
    }

    public static void showTips(Map<String, String> lockInfo, Long schemeId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_bgmtaskflow", "id,number");
        if (dynamicObject != null) {
            showTips(lockInfo, dynamicObject.getString("number"));
        }
    }

    public static void showTips(Map<String, String> lockinfo, String schemeNum) {
        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        // The message falls back to the raw userid when no user name is found. Once lockinfo is
        // non-empty, the method always ends by throwing KDBizException.
        String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));
        String msg;
        if (username == null) {
            msg = ResManager.loadResFormat("编码为%1的任务执行顺序正在被用户id为%2的用户编辑，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。",
                    "TaskFlowLockHelper_1", "epm-eb-business", schemeNum, lockinfo.get("userid"));
        } else {
            msg = ResManager.loadResFormat("编码为%1的任务执行顺序正在被用户%2使用，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。",
                    "TaskFlowLockHelper_2", "epm-eb-business", schemeNum, username);
        }
        throw new KDBizException(msg);
    }

    public static String getOrgNameById(Long orgid) {
        QFilter filter = new QFilter("id", "=", orgid);
        String username = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TemplateMutexServiceHelper.class.getName(),
                "bos_user", "name", new QFilter[]{filter}, null)) {
            // Reads the name field from bos_user by id. With no match the result stays null, and
            // if several rows come back the last one wins.
            while (dataSet.hasNext()) {
                username = dataSet.next().getString("name");
            }
        }
        return username;
    }
}

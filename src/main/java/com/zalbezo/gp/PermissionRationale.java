package com.zalbezo.gp;

import android.content.Context;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * The permission rationale is skipped and the request always continues at once, with no UI shown.
 */
public final class PermissionRationale implements Rationale<List<String>>{

    /**
     * Called when the permission rationale should be shown; here the request simply
     * continues without displaying anything.
     * @param context context.
     * @param data    data of the permission requested, to distinguish which group permissions
     *                or a single permission requested.
     * @param executor call {@link RequestExecutor#execute()} to continue the request or
     *                 {@link RequestExecutor#cancel()} to abort it.
     */
    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
        proceedWithRequest(context, data, executor);
    }

    /**
     * Always resumes the pending request. The context and permission list are not used.
     */
    public void proceedWithRequest(Context context, List<String> permissionList, RequestExecutor executor) {
        executor.execute();
    }

}

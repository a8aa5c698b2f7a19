/*
 * Keeps local animoji resources in step with the server. loadData asks the server for its resource
 * version on an IO thread. If that version is newer than the one stored under
 * "new_last_update_version", getAnimojis downloads all categories and writes them to the
 * repository. The stored version changes only after a successful download, so a failed fetch
 * leaves it unchanged and a later check tries again. Both requests share one CompositeDisposable,
 * which stop clears.
 */
package com.solvera.anymoji.app

import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.model.AnimojiCategory
import com.solvera.anymoji.model.EntityResponse
import com.solvera.anymoji.network.AnimojiNetwork
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object AnimojiDataManager {
    private val mCompositeDisposable = CompositeDisposable()

    fun loadData() {
        // Clearing first cancels a check or download still in flight, so repeated calls don't
        // overlap.
        stop()
        mCompositeDisposable.add(AnimojiNetwork.animojiApi.checkVersion()
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { result ->
                    run {
                        // Only fetch resources when the server version is newer than the stored one
                        if (result.code == 200) {
                            // For example, stored 3 and server 4 triggers a download, while stored
                            // 4 and server 4 does not.
                            if (KeyValueUtil.getInt("new_last_update_version") < result.data.version) {
                                Logger.d("资源有更新")
                                getAnimojis(result.data.version)
                            } else {
                                Logger.d("资源无更新")
                            }
                        }
                    }
                },
                        Consumer { error ->
                            run {
                                Logger.d("检测版本更新失败")
                                error.printStackTrace()
                            }
                        }))
    }

    fun stop() {
        // clear disposes the current subscriptions but leaves the container open for later adds.
        mCompositeDisposable.clear()
    }

    internal fun getAnimojis(version: Int) {
        mCompositeDisposable.add(AnimojiNetwork.animojiApi.getAll()
                .subscribeOn(Schedulers.io())
                .map { result: EntityResponse<List<AnimojiCategory>> ->
                    if (result.code == 200) {
                        // The repository write happens inside map on the IO thread, before the
                        // switch to the main thread.
                        AnimojiRepository().updateLocalAnimojiEntitys(result.data)
                    }
                    result
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    run {
                        if (result.code == 200) {
                            // The version is saved only after the 200 response whose data was
                            // written above.
                            KeyValueUtil.put("new_last_update_version", version)
                        }
                    }
                },
                        Consumer { error ->
                            run {
                                error.printStackTrace()
                                Logger.d("获取资源失败")

                            }
                        }))
    }
}

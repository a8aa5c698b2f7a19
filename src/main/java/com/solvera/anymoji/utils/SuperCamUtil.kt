/*
 * Downloads animoji bundle archives, unpacks them, stores their local paths through ObjectBox and
 * posts an AnimojiChangedEvent on EventBus when a bundle is ready. downloadAnimojis is the entry
 * point: on an io thread it looks up each item by bundleName and either posts the event at once
 * when a local path is stored or passes the item to downloadAsync. downloadAsync runs download on
 * a dedicated thread pool, and download calls unzipFile and parseJson before saving the updated
 * entity. All subscriptions share one CompositeDisposable, which stop clears.
 */
package com.solvera.anymoji.utils

import com.google.gson.Gson
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.AnimojiChangedEvent
import com.solvera.anymoji.animoji.DownloadService
import com.solvera.anymoji.animoji.param.AnimojiJson
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiCategoryEntity
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.orhanobut.logger.Logger

import io.objectbox.Box
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus

import retrofit2.Retrofit

class SuperCamUtil() {

    private val mCompositeDisposable = CompositeDisposable()
    /**
     * The pool is sized for blocking network calls: with 4 processors it has 4*6+1 = 25 threads,
     * so that many downloads can run at once.
     */
    private val mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 6 + 1)
    private val mSchedulers = Schedulers.from(mExecutorService)

    private val animojiBox: Box<AnimojiEntity>
    private val mCategoryEntityBox: Box<AnimojiCategoryEntity>

    private val mOkHttpClient: OkHttpClient

    init {
        animojiBox = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
        mCategoryEntityBox = ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)

        // One client is shared by every Retrofit service that download builds, so the 30-second
        // limits and the retry setting apply to all bundle requests.
        mOkHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Runs synchronously and returns the archive path, or null when bundleURL is null, the body is
     * null, or the file is missing, empty or shorter than the reported length. Exceptions from
     * unzipFile or parseJson are not caught here and reach the caller.
     */
    private fun download(animojiEntity: AnimojiEntity): String? {
        val service = Retrofit.Builder()
                .client(mOkHttpClient)
                .baseUrl(AnymojiApplication.instance.getString(R.string.server_url)).build().create(DownloadService::class.java)

        val bundleURL = animojiEntity.bundleURL
        bundleURL?.apply {

            // Example: with bundleName cat and a URL ending in /files/cat.zip, the archive is
            // saved to bundlePath + download/cat.zip and unpacked into bundlePath + cat/.
            val destFilePath = Constants.bundlePath + "download/" + bundleURL.substring(bundleURL.lastIndexOf("/") + 1)
            val unzippedPath = Constants.bundlePath + animojiEntity.bundleName + "/"

            var contentLength = 0L
            try {
                // res 是请求的结果
                val res = service.downloadFileWithDynamicUrlAsync(this).execute()
                if (res.isSuccessful) {

                    res.body()?.apply {

                        // 从响应中得到文件大小
                        contentLength = contentLength()
                        AnymojiApplication.instance.put(bundleURL, contentLength)

                        // 请求成功的时候通过 response.body().byteStream() 拿到输入流 inputStream
                        val inputStream = byteStream()
                        val data = ByteArray(1024)

                        // outputFile 是需要保存文件的路径
                        val outputFile = File(destFilePath)
                        // Parent folders are created first. An existing file is truncated by the
                        // FileOutputStream below.
                        if (!outputFile.exists()) {
                            // 创建多层目录
                            outputFile.parentFile.mkdirs()
                            // 创建文件
                            outputFile.createNewFile()
                        }

                        // 将服务器获得的数据存入文件
                        val fileOutputStream = FileOutputStream(outputFile)

                        try {
                            while (true) {
                                val read = inputStream.read(data)
                                if (read == -1) {
                                    break
                                }
                                fileOutputStream.write(data, 0, read)
                            }
                        } finally {
                            // This closes the response body, which releases the connection even
                            // when reading or writing throws.
                            close()

                            fileOutputStream.flush()
                            fileOutputStream.close()
                        }
                    } ?: return null
                }

            } catch (e: Exception) {
                // The exception is swallowed after the partial file is deleted, so the checks
                // below turn the failure into a null result.
                e.printStackTrace()
                // 发生异常，删除异常文件
                val file = File(destFilePath)
                if (file.exists()) {
                    file.delete()
                }
            }

            // 如果下载文件不成功, 会有异常文件
            val originZipFile = File(destFilePath)
            // A failed response writes nothing here, so the decision rests on whatever is on disk
            // at destFilePath.
            if (!originZipFile.exists() || originZipFile.length().toInt() == 0) {
                originZipFile.delete()
                return null
            }

            // 判断文件大小异常
            if (contentLength > originZipFile.length()) {
                originZipFile.delete()
                return null
            }

            // 这里已经把文件下载好, 并且没有异常, 得到下载好的路径(包含文件名)
            // 开始解压, 解压前做异常检查
            unzipFile(destFilePath, unzippedPath)?.apply {

                // 解析 json 文件
                val jsonPath = this + "/" + animojiEntity.bundleName + ".json"
                // json is null for a missing or empty file, and the three values below then fall
                // back to true, true and 0.
                val json = parseJson(File(jsonPath))


                // Copies the incoming entity and adds the paths of the unpacked .bundle and .json
                // files; the last three arguments come from the parsed json.
                val entity = AnimojiEntity(
                        animojiEntity.id,
                        animojiEntity.bundleName,
                        animojiEntity.categoryId,
                        animojiEntity.icon,
                        animojiEntity.bundleURL,
                        this + "/" + animojiEntity.bundleName + ".bundle",
                        jsonPath,
                        animojiEntity.lockType,
                        animojiEntity.createdAt,
                        animojiEntity.updatedAt,
                        animojiEntity.isVisible,
                        animojiEntity.sort,
                        json?.multiFace ?: true,
                        json?.hasBeauty ?: true,
                        json?.type ?: 0)

                Logger.d(animojiEntity.bundleName + " 解压成功")
                // Stored under the incoming entity's id, so later lookups by bundleName see the
                // new paths.
                animojiBox.put(entity)
                Logger.d(animojiEntity.bundleName + " 保存成功")
            }
            // Reached only when the archive passed both size checks and unpacking did not throw.
            return destFilePath
        }
        return null
    }

    /**
     * Returns null for a missing or empty file. Otherwise it decodes the whole file with the
     * platform default charset and maps it with Gson, which throws on malformed json.
     */
    private fun parseJson(file: File): AnimojiJson? {
        if (!file.exists()) {
            return null
        }

        if (file.length() == 0L) {
            return null
        }

        val fileInputStream = FileInputStream(file)

        //create buffer
        val buffer = ByteArray(fileInputStream.available())

        //read file as buffer
        fileInputStream.read(buffer)
        fileInputStream.close()
        val strJson = String(buffer, Charset.defaultCharset())

        return Gson().fromJson<AnimojiJson>(strJson, AnimojiJson::class.java)
    }

    /**
     * @param zipFilePath 需要解压的zip文件的文件路径和文件名
     * @param descDir     存放到的目录名
     */
    private fun unzipFile(zipFilePath: String, descDir: String): String? {

        // Returns the absolute target directory without a trailing slash; it returns null only for
        // an empty archive, which it also deletes. descDir must end with a separator because entry
        // names are appended to it directly.
        val zipFile = File(zipFilePath)
        val unzipDir = File(descDir)
        if (!unzipDir.exists()) {
            unzipDir.mkdirs()
        }

        if (zipFile.length() == 0L) {
            zipFile.delete()
            return null
        }

        var zipIn: InputStream? = null
        var out: OutputStream? = null
        // A corrupt archive makes ZipFile throw here, before the try, and that exception reaches
        // download's caller.
        val zf = ZipFile(zipFile)
        try {
            val entries = zf.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val zipEntryName = entry.name
                // Both filters match by substring, so any entry name containing these texts is
                // skipped.
                if (zipEntryName.contains(".DS_Store")) {
                    continue
                }
                if (zipEntryName.contains("MACOSX")) {
                    continue
                }

                var outPath = (descDir + zipEntryName).replace("\\*", "/")
                // Skips entries that resolve outside the target. Example: with target /data/cat,
                // the entry ../x resolves to /data/x and is skipped, and so is a path under
                // /data/catty, because the prefix test adds the separator.
                if (!isInsideDir(unzipDir, File(outPath))) {
                    continue
                }
                zipIn = zf.getInputStream(entry)
                // 判断路径是否存在,不存在则创建文件路径
                val file = File(outPath.substring(0, outPath.lastIndexOf('/')))
                if (!file.exists()) {
                    file.mkdirs()
                }
                // 判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
                if (File(outPath).isDirectory) {
                    continue
                }

                out = FileOutputStream(outPath)
                val buffer = ByteArray(4096)
                // Copies in 4096-byte chunks until read returns -1.
                var len = zipIn.read(buffer)
                while (len >= 0) {
                    out.write(buffer, 0, len)
                    len = zipIn.read(buffer)
                }
                out.close()
                zipIn.close()

            }
        } finally {
            zipIn?.close()
            zf.close()
            zipIn?.close()
            out?.close()
        }
        return unzipDir.absolutePath
    }

    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        // The equality test also accepts the base directory itself.
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }


    /**
     * Returns at once, and the lookups run on an io thread. Items missing from the box are
     * ignored. Items with a stored local path only post the event. All others start a download
     * with the list item, not the stored row.
     */
    fun downloadAnimojis(list: List<AnimojiEntity>) {
        mCompositeDisposable.add(Observable.fromIterable(list)
                .map {
                    val bundle = animojiBox.query().equal(AnimojiEntity_.bundleName, it.bundleName).build().findFirst()
                    bundle?.apply {
                        if (localBundlePath == null) {
                            downloadAsync(it)
                        } else {
                            Logger.d(bundleName + " 资源存在，无需下载")
                            EventBus.getDefault().post(AnimojiChangedEvent(bundleName))
                        }
                    }
                    // map must emit a value; the empty onNext ignores this Unit.
                    Unit
                }
                .subscribeOn(Schedulers.io())
                .subscribe({},
                        Throwable::printStackTrace))
    }

    // 异步下载资源
    private fun downloadAsync(animojiEntity: AnimojiEntity) {
        // Each entity gets its own subscription on the download pool, so downloads run in parallel
        // up to the pool size.
        mCompositeDisposable.add(Observable.just(animojiEntity)
                .subscribeOn(mSchedulers) // 在下载线程池中进行网络请求
                .subscribe({
                    Logger.d(animojiEntity.bundleName + " 资源开始下载 " + animojiEntity.bundleURL)
                    // The change event is posted only when download returns a path.
                    if (download(animojiEntity) != null) {
                        Logger.d(animojiEntity.bundleName + " 资源下载成功")
                        EventBus.getDefault().post(AnimojiChangedEvent(animojiEntity.bundleName))
                    } else {
                        Logger.d(animojiEntity.bundleName + " 资源下载失败")
                    }
                } , { e ->
                    // 在这里处理异常，防止崩溃
                    Logger.e(e, animojiEntity.bundleName + " 资源下载失败")
                }))
    }


    fun stop() {
        // Disposes all pending lookup and download subscriptions; clear keeps the container
        // usable, so downloadAnimojis can be called again afterwards.
        mCompositeDisposable.clear()
    }


}

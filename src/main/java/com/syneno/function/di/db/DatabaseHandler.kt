/*
 * Keeps animated-photo projects in a SQLite file. A project row holds the name, photo path, full
 * size and mask PNG; point rows hold each point's start, end and flags under the project's id.
 * Callers share the one instance from getInstance. insertProject returns the row id that the other
 * calls key on, and a stored project is rebuilt by getProject followed by Project.load.
 */
package com.syneno.function.di.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.absbase.App
import com.syneno.function.di.model.Point
import com.syneno.function.di.model.Project
import java.io.ByteArrayOutputStream

/** The animated photos: one row per project (its photo file and mask), one per point. */
class DatabaseHandler private constructor(context: Context) : SQLiteOpenHelper(context, "dynamic_image.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE project (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image_path TEXT, max_size INTEGER, mask BLOB)")
        db.execSQL("CREATE TABLE point (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, x REAL, y REAL, end_x REAL, end_y REAL, fixed INTEGER, active INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Writes only the name, path and size; updateProject writes the mask later. The returned row
     * id must become the project's id.
     */
    fun insertProject(project: Project): Long = writableDatabase.insert("project", null, ContentValues().apply {
        put("name", project.name)
        put("image_path", project.imagePath)
        put("max_size", project.maxSize)
    })

    fun updateProject(project: Project) {
        // The mask is stored as lossless PNG bytes. With no mask the column is set to null, which
        // getMask reads back as no mask.
        val mask = project.lastBitmap?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.PNG, 100, this) }.toByteArray() }
        writableDatabase.update("project", ContentValues().apply { put("mask", mask) }, "id = ?", arrayOf(project.id.toString()))
    }

    fun deleteProject(id: Long) {
        // Points go first, so no point row is left under a deleted project.
        writableDatabase.delete("point", "project_id = ?", arrayOf(id.toString()))
        writableDatabase.delete("project", "id = ?", arrayOf(id.toString()))
    }

    /** The project's row, not loaded yet ([Project.load] reads its photo, points and mask). */
    fun getProject(id: Long): Project =
        readableDatabase.query("project", arrayOf("name", "image_path", "max_size"), "id = ?", arrayOf(id.toString()), null, null, null).use {
            // The row is taken to exist. The cursor columns follow the projection: name,
            // image_path, max_size.
            it.moveToFirst()
            Project(it.getString(0), null, it.getString(1)).apply {
                this.id = id
                maxSize = it.getInt(2)
            }
        }

    fun getMask(projectId: Long): Bitmap? =
        readableDatabase.query("project", arrayOf("mask"), "id = ?", arrayOf(projectId.toString()), null, null, null).use {
            // A missing row or a null column gives null instead of a decode attempt.
            if (it.moveToFirst() && !it.isNull(0)) it.getBlob(0).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } else null
        }

    fun insertPoint(projectId: Long, point: Point): Long = writableDatabase.insert("point", null, values(point).apply { put("project_id", projectId) })

    fun updatePoint(point: Point) {
        writableDatabase.update("point", values(point), "id = ?", arrayOf(point.id.toString()))
    }

    fun getPoints(projectId: Long): List<Point> =
        readableDatabase.query("point", arrayOf("id", "x", "y", "end_x", "end_y", "fixed", "active"), "project_id = ?",
            arrayOf(projectId.toString()), null, null, "id").use {
            val list = ArrayList<Point>()
            while (it.moveToNext()) {
                // This constructor sets the end to the start, and setEnd then restores the stored
                // end. The flags are stored as 1 or 0.
                list.add(Point(it.getFloat(1), it.getFloat(2), it.getInt(5) == 1).apply {
                    this.id = it.getLong(0)
                    setEnd(it.getFloat(3), it.getFloat(4))
                    isActive = it.getInt(6) == 1
                })
            }
            list
        }

    /**
     * Shared by insertPoint and updatePoint. project_id is added only on insert, so an update
     * leaves a point's project as it was.
     */
    private fun values(point: Point) = ContentValues().apply {
        put("x", point.x)
        put("y", point.y)
        put("end_x", point.endX)
        put("end_y", point.endY)
        put("fixed", if (point.isFixed) 1 else 0)
        put("active", if (point.isActive) 1 else 0)
    }

    companion object {
        private var instance: DatabaseHandler? = null

        /**
         * The first call fixes the instance, keeping the application context rather than the
         * caller's; App.context is used when none is given. The method is synchronized, so two
         * threads can't both build an instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): DatabaseHandler =
            instance ?: DatabaseHandler(context?.applicationContext ?: App.context).also { instance = it }
    }
}

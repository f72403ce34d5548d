/*
 * Supplies the filter catalogue and the GPUImage filters that render it. loadFilterBeans turns the
 * parallel name and package arrays from resources into FilterBean entries, and getFilter turns a
 * bean into a filter, picking the filter class by the bean's type and, for lookup filters,
 * decoding the drawable that filterIcons maps to its package name. Built filters sit in a static
 * soft-reference cache keyed by package name, so repeated calls share one instance until the
 * runtime clears it. interpolate maps a 0 to 100 percent onto a float range.
 */
package com.syneno.function.adjust;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.android.absbase.App;
import com.syneno.R;
import com.syneno.db.bean.FilterBean;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

public class FilterManager {

    /**
     * Read once at class load, like the arrays below, through App.getContext(); the class cannot
     * initialise until that call returns a context with resources.
     */
    public static final String originalName = App.getContext().getResources().getString(R.string.original_filter);
    /**
     * packageNames and filterNames are parallel arrays. loadFilterBeans indexes filterNames up to
     * packageNames.length, so filterNames must be at least as long.
     */
    public static final String packageNames[] = App.getContext().getResources().getStringArray(R.array.filter_packet_name);
    public static final String filterNames[] = App.getContext().getResources().getStringArray(R.array.filter_name);
    /**
     * Maps a filter package name to the drawable that getFilter decodes as the colour table for
     * type 1 beans. The art package has no entry, and needs none, because loadFilterBeans gives it
     * type 7, which never reads this map.
     */
    public static final HashMap<String, Integer> filterIcons = new HashMap<String, Integer>(32);

    static {
        filterIcons.put("com.syneno.plugins.filter.breeze", R.drawable.filter_breeze);
        filterIcons.put("com.syneno.plugins.filter.cold", R.drawable.filter_cold);
        filterIcons.put("com.syneno.plugins.filter.daisy", R.drawable.filter_daisy);
        filterIcons.put("com.syneno.plugins.filter.elmwood", R.drawable.filter_elmwood);
        filterIcons.put("com.syneno.plugins.filter.gloomy", R.drawable.filter_gloomy);
        filterIcons.put("com.syneno.plugins.filter.illusion", R.drawable.filter_illusion);
        filterIcons.put("com.syneno.plugins.filter.jeju", R.drawable.filter_jeju);
        filterIcons.put("com.syneno.plugins.filter.london", R.drawable.filter_london);
        filterIcons.put("com.syneno.plugins.filter.lyon", R.drawable.filter_lyon);
        filterIcons.put("com.syneno.plugins.filter.mild", R.drawable.filter_mild);
        filterIcons.put("com.syneno.plugins.filter.pink", R.drawable.filter_pink);
        filterIcons.put("com.syneno.plugins.filter.quiet", R.drawable.filter_quiet);
        filterIcons.put("com.syneno.plugins.filter.rainyday", R.drawable.filter_rainyday);
        filterIcons.put("com.syneno.plugins.filter.retro", R.drawable.filter_retro);
        filterIcons.put("com.syneno.plugins.filter.sugar", R.drawable.filter_sugar);
        filterIcons.put("com.syneno.plugins.filter.tasty", R.drawable.filter_tasty);
        filterIcons.put("com.syneno.plugins.filter.tokyo", R.drawable.filter_tokyo);

        filterIcons.put("com.syneno.plugins.filter.aesthetic", R.drawable.filter_aesthetic);
        filterIcons.put("com.syneno.plugins.filter.ancient", R.drawable.filter_ancient);
        filterIcons.put("com.syneno.plugins.filter.autumn", R.drawable.filter_autumn);
        filterIcons.put("com.syneno.plugins.filter.bw", R.drawable.filter_bw);
        filterIcons.put("com.syneno.plugins.filter.cake", R.drawable.filter_cake);
        filterIcons.put("com.syneno.plugins.filter.candy", R.drawable.filter_candy);
        filterIcons.put("com.syneno.plugins.filter.cool", R.drawable.filter_cool);
        filterIcons.put("com.syneno.plugins.filter.crystal", R.drawable.filter_crystal);
        filterIcons.put("com.syneno.plugins.filter.cuisine", R.drawable.filter_cuisine);
        filterIcons.put("com.syneno.plugins.filter.dawn", R.drawable.filter_dawn);
        filterIcons.put("com.syneno.plugins.filter.dusk", R.drawable.filter_dusk);
        filterIcons.put("com.syneno.plugins.filter.elegant", R.drawable.filter_elegant);
        filterIcons.put("com.syneno.plugins.filter.feast", R.drawable.filter_feast);
        filterIcons.put("com.syneno.plugins.filter.film", R.drawable.filter_film);
        filterIcons.put("com.syneno.plugins.filter.fog", R.drawable.filter_fog);
        filterIcons.put("com.syneno.plugins.filter.forest", R.drawable.filter_forest);
        filterIcons.put("com.syneno.plugins.filter.fresh", R.drawable.filter_fresh);
        filterIcons.put("com.syneno.plugins.filter.gentle", R.drawable.filter_gentle);
        filterIcons.put("com.syneno.plugins.filter.light", R.drawable.filter_light);
        filterIcons.put("com.syneno.plugins.filter.natural", R.drawable.filter_natural);
        filterIcons.put("com.syneno.plugins.filter.process", R.drawable.filter_process);
        filterIcons.put("com.syneno.plugins.filter.red", R.drawable.filter_red);
        filterIcons.put("com.syneno.plugins.filter.savory", R.drawable.filter_savory);
        filterIcons.put("com.syneno.plugins.filter.sunshine", R.drawable.filter_sunshine);
        filterIcons.put("com.syneno.plugins.filter.spring", R.drawable.filter_spring);
        filterIcons.put("com.syneno.plugins.filter.teatime", R.drawable.filter_teatime);
        filterIcons.put("com.syneno.plugins.filter.tinted", R.drawable.filter_tinted);
        filterIcons.put("com.syneno.plugins.filter.verdant", R.drawable.filter_verdant);
        filterIcons.put("com.syneno.plugins.filter.vintage", R.drawable.filter_vintage);
        filterIcons.put("com.syneno.plugins.filter.zephyr", R.drawable.filter_zephyr);
    }


    /**
     * Linear map with no clamping: percent 25 on -100..100 gives 200 * 25 / 100 - 100 = -50, while
     * percent 150 on 0..100 gives 150. The division is done in float, so a percent such as 33
     * keeps its fraction.
     */
    public static Float interpolate(int percent, float min, Float max) {
        return (max - min) * percent / 100.0f + min;
    }

    /**
     * Soft references let the runtime drop cached filters under memory pressure; a cleared entry
     * is handled as a miss in getFilter and built again.
     */
    private static HashMap<String, SoftReference<GPUImageFilter>> lookupCache;

    static {
        lookupCache = new HashMap<String, SoftReference<GPUImageFilter>>();
    }

    /**
     * Returns the cached filter for the bean's package name while it is still reachable, so all
     * beans with the same package name share one filter object.
     */
    public static GPUImageFilter getFilter(Context context, FilterBean bean) {
        SoftReference<GPUImageFilter> filter = lookupCache.get(bean.getPackageName());
        GPUImageFilter gpuImageFilter = new GPUImageFilter();
        if (filter != null) {
            gpuImageFilter = filter.get();
            if (gpuImageFilter != null) {
                return gpuImageFilter;
            }
        }
        if (bean != null) {
            // Type 4 is what loadFilterBeans gives the original entry; types 3 and 4 both yield a
            // base GPUImageFilter, which draws its input unchanged.
            int type = bean.getType();
            if (type == 1) {
                String key = bean.getPackageName();
                // GPUImageLookupFilter recolours through the bitmap it is given, so the drawable
                // decoded from filterIcons acts as its colour table; the decode runs again on
                // every cache miss.
                gpuImageFilter = new GPUImageLookupFilter();
                ((GPUImageLookupFilter) gpuImageFilter).setBitmap(BitmapFactory.decodeResource(context.getResources(), filterIcons.get(key)));
            } else if (type == 3) {
                gpuImageFilter = new GPUImageFilter();
            } else if (type == 4) {
                gpuImageFilter = new GPUImageFilter();
            } else if (type == 7) {
                // Type 7 is the art package as set by loadFilterBeans.
                gpuImageFilter = new GPUImageToonFilter();
            }
        } else {
            gpuImageFilter = new GPUImageFilter();
        }
        // put replaces any earlier entry, so a cleared reference under the same key is overwritten
        // by the new filter.
        lookupCache.put(bean.getPackageName(), new SoftReference<GPUImageFilter>(gpuImageFilter));
        return gpuImageFilter;
    }


    /**
     * The original entry comes first, then one entry per package, so the package at index i sits at
     * list position i + 1.
     */
    public static ArrayList<FilterBean> loadFilterBeans(Context context) {
        ArrayList<FilterBean> list = new ArrayList<>();
        // The original entry is the only one marked checked, and its package name original is what
        // getFilter uses as its cache key.
        FilterBean originalFilter = new FilterBean();
        originalFilter.setName("ORIGINAL");
        originalFilter.setType(4);
        originalFilter.setPackageName("original");
        originalFilter.setChecked(true);
        originalFilter.setUnLock(1);
        list.add(originalFilter);
        // Iterates over packageNames, so with four packages the list ends up holding five beans,
        // the original one first.
        for (int i = 0; i < packageNames.length; i++) {
            String name = filterNames[i];
            String packageName = packageNames[i];
            FilterBean filterBean = new FilterBean();
            // toUpperCase without a locale uses the device default, so the shown name can differ
            // with the device language.
            filterBean.setName(name.toUpperCase());
            // Only the first 25 packages are marked unlocked here; later ones keep the FilterBean
            // default.
            if (i < 25) {
                filterBean.setUnLock(1);
            }
            // The art package becomes type 7 and is locked even when it is among the first 25,
            // because this runs after the unlock above.
            if (packageName.equals("com.syneno.plugins.filter.art")) {
                filterBean.setType(7);
                filterBean.setUnLock(0);
            } else {
                filterBean.setType(1);
            }
            // getFilter keys both its cache and the icon lookup on this package name.
            filterBean.setPackageName(packageNames[i]);
            list.add(filterBean);
        }
        return list;
    }
}

/*
 * Robolectric tests that drive the gallery the way a user reaches it. Before each test, storage is
 * granted, MediaStoreStandIn is registered for the "media" authority and the intro flag is set.
 * Each test writes small JPEGs into named album folders with chosen modification times. It then
 * opens the gallery through the home screen's button and waits until the gallery's item list has
 * loaded. The tests then check the all-photos grid, the album list, the album grids with their
 * back cell, and the HamPhotos intent that a tap sends. The last test checks that the pager gets
 * its adapter only once a permission result grants storage.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelio.photo.surgery.fragment.GalleryGridAdapter;
import com.evmelio.photo.surgery.fragment.GalleryListAdapter;
import com.evmelio.photo.surgery.fragment.MediaStoreData;
import com.evmelio.photo.surgery.fragment.MediaStoreStandIn;
import com.evmelio.photo.surgery.guide.MediaPathResolver;
import com.evmelio.photo.surgery.guide.PrefStore;
import com.fitness.model.shaper.body.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HamGalleryTest {
    /**
     * Both storage permissions. setUp grants them, and the last test denies and then grants them.
     * The same array is passed back as the requested permissions in onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        // Registers MediaStoreStandIn under the "media" authority, so content queries the gallery
        // makes with that authority are answered by that provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Written before any activity is built, so every activity a test creates finds
        // "view_intro" already true in PrefStore.
        new PrefStore(app).putBoolean("view_intro", true);
    }

    /** A small JPEG in album dir, taken at the given time. */
    private String picture(String album, String name, long time) throws Exception {
        // The folder name under external storage is the album. The tests expect it back as the
        // bucket name, for example "Holiday".
        File dir = new File(Environment.getExternalStorageDirectory(), album);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 blank bitmap is enough to give a file that decodes as a JPEG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The ordering assertions rest on these times: cat at 1.3e12 ms is newest, then hill at
        // 1.2e12, then beach at 1.0e12.
        file.setLastModified(time);
        return file.getPath();
    }

    /** The gallery as the home screen's gallery button opens it, once the media store is read. */
    private HamGallery openGallery() throws Exception {
        // The test goes through MainActivity's gallery button and captures the started intent, so
        // HamGallery is built with exactly the intent the home screen sends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_gallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HamGallery.class.getName(), intent.getComponent().getClassName());
        HamGallery gallery = Robolectric.buildActivity(HamGallery.class, intent).setup().get();
        // Polls up to 500 times, 10 ms apart (about 5 s in all), until allItems is set. Each round
        // idles the main looper so work posted to it can run. If loading never finishes, the loop
        // gives up and later assertions fail instead of hanging.
        for (int i = 0; i < 500 && gallery.allItems == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle lets anything posted in the last round, such as adapter updates, run
        // before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * Maps each grid item's URI back to a file path with MediaPathResolver, starting at from. The
     * album tests pass 1 because cell 0 of an album grid is the back cell, not a picture.
     */
    private static List<String> paths(HamGallery a, GalleryGridAdapter adapter, int from) {
        List<String> paths = new ArrayList<>();
        for (int i = from; i < adapter.getItemCount(); i++) {
            paths.add(MediaPathResolver.getPath(a, adapter.getItem(i).uri));
        }
        return paths;
    }

    /** Taps the grid's cell at position as a finger would. */
    private static void tap(RecyclerView grid, int position) {
        EditorTests.tap(grid, position, 480, 800);
    }

    @Test
    public void allPhotosNewestFirstAndPickingOneOpensHamPhotos() throws Exception {
        String beach = picture("Holiday", "beach.jpg", 1_000_000_000_000L);
        String cat = picture("Pets", "cat.jpg", 1_300_000_000_000L);
        String hill = picture("Holiday", "hill.jpg", 1_200_000_000_000L);
        HamGallery a = openGallery();
        // The gallery opens on page 1, the all-photos grid. Page 0 is the album list that the next
        // test switches to.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.hg_pager)).getCurrentItem());
        RecyclerView grid = a.findViewById(R.id.fa_recyc_grid);
        GalleryGridAdapter all = (GalleryGridAdapter) grid.getAdapter();
        List<String> expected = new ArrayList<>();
        expected.add(cat);
        expected.add(hill);
        expected.add(beach);
        // All albums are mixed and sorted newest first: cat (Pets), hill (Holiday), beach
        // (Holiday).
        assertEquals(expected, paths(a, all, 0));

        // Position 1 is hill. The intent must carry g_type 1, hill's path and its folder "Holiday"
        // as g_bucket.
        tap(grid, 1);
        Intent photos = shadowOf(a).getNextStartedActivity();
        assertEquals(HamPhotos.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, photos.getIntExtra("g_type", 0));
        assertEquals(hill, photos.getStringExtra("g_path"));
        assertEquals("Holiday", photos.getStringExtra("g_bucket"));
    }

    @Test
    public void albumsListBothAlbumsAndOpenOneBehindABackCell() throws Exception {
        String beach = picture("Holiday", "beach.jpg", 1_000_000_000_000L);
        picture("Pets", "cat.jpg", 1_300_000_000_000L);
        String hill = picture("Holiday", "hill.jpg", 1_200_000_000_000L);
        HamGallery a = openGallery();
        ((ViewPager) a.findViewById(R.id.hg_pager)).setCurrentItem(0);
        ListView list = a.findViewById(R.id.fd_listview_directory);
        GalleryListAdapter albums = (GalleryListAdapter) list.getAdapter();
        // Two albums. Pets, which holds the newest picture, comes first and Holiday second.
        assertEquals(2, albums.getCount());
        assertEquals("Pets", ((TextView) albums.getView(0, null, list).findViewById(R.id.gallery_list_tv)).getText().toString());
        assertEquals("Holiday", ((TextView) albums.getView(1, null, list).findViewById(R.id.gallery_list_tv)).getText().toString());

        // Clicking Holiday (position 1) hides the list and shows that album's grid in its place.
        list.performItemClick(null, 1, albums.getItemId(1));
        RecyclerView grid = a.findViewById(R.id.fd_recyc_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        GalleryGridAdapter album = (GalleryGridAdapter) grid.getAdapter();
        // Three cells: the back cell at 0, then Holiday's two pictures newest first, so hill is at
        // 1 and beach at 2.
        assertEquals(3, album.getItemCount());
        List<String> expected = new ArrayList<>();
        expected.add(hill);
        expected.add(beach);
        assertEquals(expected, paths(a, album, 1));

        // Position 2 is beach, so the intent names beach with bucket "Holiday".
        tap(grid, 2);
        Intent photos = shadowOf(a).getNextStartedActivity();
        assertEquals(beach, photos.getStringExtra("g_path"));
        assertEquals("Holiday", photos.getStringExtra("g_bucket"));

        // The back cell restores the list and starts no activity, so the queue of started
        // activities stays empty.
        tap(grid, 0);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void albumWhoseOnlyPhotoIsGoneIsDropped() throws Exception {
        picture("Holiday", "beach.jpg", 1_000_000_000_000L);
        String cat = picture("Pets", "cat.jpg", 1_300_000_000_000L);
        HamGallery a = openGallery();
        // The file is deleted after the gallery has loaded. Opening Pets (position 0) then gives
        // an empty grid, and the album's missing picture is dropped from allItems, leaving only
        // the Holiday one.
        new File(cat).delete();
        ListView list = a.findViewById(R.id.fd_listview_directory);
        list.performItemClick(null, 0, 0);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.fd_recyc_grid)).getAdapter().getItemCount());
        assertEquals(1, a.allItems.size());
        assertEquals("Holiday", a.allItems.get(0).bucketName);
    }

    @Test
    public void emptyMediaStoreShowsEmptyPages() throws Exception {
        // With no pictures written, loading still completes with an empty list, and both the grid
        // and the album list have nothing in them.
        HamGallery a = openGallery();
        assertEquals(0, a.allItems.size());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.fa_recyc_grid)).getAdapter().getItemCount());
        assertEquals(0, ((ListView) a.findViewById(R.id.fd_listview_directory)).getAdapter().getCount());
    }

    @Test
    public void screenIsBuiltOnlyOnceStorageIsGranted() {
        // Storage is denied before the activity is built, so its setup cannot build the pages and
        // the pager has no adapter yet.
        shadowOf(app).denyPermissions(STORAGE);
        HamGallery a = Robolectric.buildActivity(HamGallery.class).setup().get();
        ViewPager pager = a.findViewById(R.id.hg_pager);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A denied result leaves the pager without an adapter.
        a.onRequestPermissionsResult(BasePermissionActivity.REQUEST_STORAGE, STORAGE, denied);
        assertNull(pager.getAdapter());

        shadowOf(app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // A granted result with the same request code builds the pages.
        a.onRequestPermissionsResult(BasePermissionActivity.REQUEST_STORAGE, STORAGE, granted);
        assertNotNull(pager.getAdapter());
        // Idling lets the pager's page views be created, so the all-photos grid can then be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.fa_recyc_grid));
    }
}

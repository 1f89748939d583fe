package com.calrito.viualcora.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <p/>
 * <b>INTENT FILTER</b></br>
 * <ul>
 * <li><b></b>Funciones para la presentación de la imagen de cada evento recibido en el Intent.</li>
 * </ul>
 * </p>
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GaleryActivity extends AppCompatActivity{

    //Puntero con el Network Receiver
    private NetworkReceiver mReceiver;

    //Filter de conectividad (wifi, redes moviles, etc)
    IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    //Objeto Resource
    private Resources resources;

    //Objeto DisplayImageOptions para el uso de la libreria UniversalImageLoader
    DisplayImageOptions options;

    //Tipos de evento/item
    private EventItem currentEvent = null;

    //Puntero al adapter principal de la clase
    private ImagePagerAdapter adapter = null;

    //Puntero que indica si mostrar o no la barra de botones en footer e imagenes
    private boolean barIsShow = true;

    //Indica el nombre de la imagen que actualmente se esta visualizando
    private String itemActual = null;

    //Objeto local
    private Locale currentLocale = null;

    //Elemento principal para el uso de la libreria UniversalImage Loader
    protected ImageLoader imageLoader = ImageLoader.getInstance();


    //Puntero a Google Api Client
    private GoogleApiClient client;


    /**
     * Ciclo de vida. Inicialización de las vistas principales y definición del objeto {@link #options} para el uso de la libreria
     * UniversalImageLoader
     *
     * @param savedInstanceState {@link Bundle}
     * @category LIFE CYCLE
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Bind con el layout
        setContentView(R.layout.activity_galery);
        //Inicializar objeto LocaleHelper
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();
        //En caso que exista ActionBar, mostrar y definir boton up navigation (retroceso);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        }
        // The event comes from the "eventShowDetail" extra. When there are no extras, currentEvent
        // stays null and loadImages then gives no image.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentEvent = bundle.getParcelable("eventShowDetail");
        }

        //Definir objeto DisplayImageOptions
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_photo)
                .showImageOnFail(R.drawable.ic_clear)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        //Crea un objeto de ViewPager (vista).
        final ViewPager viewPager = findViewById(R.id.view_pager);
        //Cargar url's y definir tamaño e indice de la imagen actual
        ArrayList<String> images = loadImages(currentEvent);
        //Definir Adapter local para el ViewPager
        adapter = new ImagePagerAdapter(images);
        //Build de objetos ViewPager y Adapter
        viewPager.setAdapter(adapter);
        //Define el index de la imagen actual
        viewPager.setCurrentItem(adapter.getCurrentIndexItem());
        //Iniciar BroadcastReceiver (conectividad)
        mReceiver = new NetworkReceiver(this);
        //Definir acción para el boton "Anterior"
        findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Restar indice actual
                if (adapter.getCurrentIndexItem() > 0) {
                    // The adapter index is moved first and the pager then follows it, so both stay
                    // at the same position.
                    adapter.decreasesCurrentIndexItem();
                    viewPager.setCurrentItem(adapter.getCurrentIndexItem());
                }
            }
        });
        //Definir acción para el boton "Siguiente"
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Sumar indice actual
                if (adapter.getCurrentIndexItem() < adapter.getCount()) {
                    adapter.increasesCurrentIndexItem();
                    viewPager.setCurrentItem(adapter.getCurrentIndexItem());
                }
            }
        });

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Construlle el Menu (parte derecha del toolbar)
     *
     * @param menu {@link Menu}
     * @return {@link Boolean}
     * @category BUILD VIEW
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_galery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Define las funciones de cada uno de los botones del men√∫ (parte derecha del toolbar)
     *
     * @param item {@link Menu}
     * @category ON CLICKS EVENTS
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Functions functions = new Functions(getApplicationContext());
        // Up navigation is handled before any file lookup, so it works even when no image has been
        // shown yet.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            File file = null;
            // Each failure below is thrown as an Exception carrying a localized message. The
            // single catch turns it into a toast and returns false. The order of checks is: no
            // current image (lang_dont_saved), then the file is not on disk
            // (lang_share_no_update), then no app can handle the intent.
            try {
                //Creear el archivo a partir de la imagen actual
                if (itemActual != null) {
                    // Only the part after the last '/' is kept, so "dir/sub/photo.jpg" gives
                    // "photo.jpg". A value with no '/' gives lastIndexOf -1, so the whole string
                    // is used. The local copy is therefore found by file name alone.
                    String fileName = itemActual.substring(itemActual.lastIndexOf('/') + 1, itemActual.length());
                    String filePath = functions.getPathStoreFilesApp() + fileName;
                    file = new File(filePath);
                }
                //Definir accion para cada item
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        //Enviar a redes sociales
                        if (file != null) {
                            final Intent galleryIntent = new Intent(Intent.ACTION_SEND);
                            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            galleryIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.lang_mandado));
                            galleryIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.lang_subject));
                            galleryIntent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.lang_subject));
                            galleryIntent.setType("image/*");
                            if (file.exists()) {
                                galleryIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                try {
                                    startActivity(Intent.createChooser(galleryIntent, resources.getString(R.string.lang_share_with)));
                                } catch (ActivityNotFoundException e) {
                                    throw new Exception(resources.getString(R.string.lang_no_social_media));
                                }
                            } else {
                                throw new Exception(resources.getString(R.string.lang_share_no_update));
                            }
                        } else {
                            throw new Exception(resources.getString(R.string.lang_dont_saved));
                        }
                        break;
                    case R.id.menu_mail:
                        //Enviar por email
                        if (file != null) {
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.lang_subject));
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, resources.getString(R.string.lang_mandado));
                            emailIntent.setType("message/rfc822");
                            if (file.exists()) {
                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                try {
                                    startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.lang_chose_email_client)));
                                } catch (ActivityNotFoundException e) {
                                    throw new Exception(resources.getString(R.string.lang_no_email_client));
                                }
                            } else {
                                throw new Exception(resources.getString(R.string.lang_share_no_update));
                            }
                        } else {
                            throw new Exception(resources.getString(R.string.lang_dont_saved));
                        }
                        break;
                    case R.id.menu_save:
                        //Guardar en la galeria
                        if (file != null) {
                            if (file.exists()) {
                                Toast.makeText(this, resources.getString(R.string.lang_saving), Toast.LENGTH_SHORT).show();
                                try {
                                    // insertImage copies the stored file into the media store and
                                    // returns a content URI. That URI is then opened with
                                    // ACTION_VIEW so the user sees the saved copy.
                                    String uri = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), itemActual, resources.getString(R.string.lang_subject));
                                    Toast.makeText(this, resources.getString(R.string.lang_saved), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(uri), "image/*");
                                    startActivity(intent);
                                } catch (FileNotFoundException e) {
                                    throw new Exception(resources.getString(R.string.lang_no_saved));
                                }

                            } else {
                                throw new Exception(resources.getString(R.string.lang_share_no_update));
                            }
                        } else {
                            throw new Exception(resources.getString(R.string.lang_dont_saved));
                        }
                        break;
                    default:
                        return super.onOptionsItemSelected(item);
                }
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                    Log.e(resources.getString(R.string.TAG) + " (UploadDataServer): ", e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Reached only after a share, mail or save action succeeds. The item is still passed
            // to the superclass.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Se encarga de registrar el Resiver de conectividad (BroadcastReceiver) para el Filter {@link #mIntentFilter}
     *
     * @category BROADCAST RECEIVER
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registers BroadcastReceiver to track network connection changes.
        registerReceiver(mReceiver, mIntentFilter);
        // The connection state is read right away, because a broadcast that arrived while the
        // activity was paused was not received.
        mReceiver.updateConnectionType();
    }

    /**
     * Se encarga de deshabilitar el Resiver de conectividad (BroadcastReceiver)
     *
     * @category BROADCAST RECEIVER
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) unregisterReceiver(mReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Locale values are saved only once a locale has been set, which in this class happens in
        // onRestoreInstanceState.
        if (currentLocale != null) {
            outState.putString("language", currentLocale.getLanguage());
            outState.putString("country", currentLocale.getCountry());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Both keys are required, because a Locale is rebuilt only from a language and country
            // together.
            if (savedInstanceState.containsKey("language") && savedInstanceState.containsKey("country")) {
                Functions functions = new Functions(getBaseContext(), mReceiver);
                currentLocale = new Locale(savedInstanceState.getString("language"), savedInstanceState.getString("country"));
                functions.setLocale(currentLocale);
            }
        }
    }

    /**
     * Se encarga de restaurar el idioma y liberar todos los Drawables y memoria utilizados
     *
     * @category GC
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The saved locale is applied again on destroy, so the language stays the same for
        // whatever screen comes next.
        if (currentLocale != null) {
            Functions functions = new Functions(getBaseContext(), mReceiver);
            functions.setLocale(currentLocale);
        }
        unbindDrawables(findViewById(R.id.view_pager));
        System.gc();
    }

    /**
     * Se encarga de la liberación de los Drawables y memoria utilizados
     *
     * @param view {@link View} Vista raiz a drenar
     * @category GC
     */
    private void unbindDrawables(View view) {
        // Drawable callbacks are detached before the views are removed, so drawables do not keep
        // references back to the views.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // Children are removed only after the loop ends, so getChildAt(i) sees a stable list while
        // the loop recurses.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Devuelve una lista con la imagen del evento
     *
     * @param event {@link EventItem} Elemento del que se toma la imagen ( {@link EventItem#getImage()} )
     * @return {@link ArrayList<String>} con la imagen del evento
     */
    private ArrayList<String> loadImages(EventItem event) {
        // Returns exactly one entry, the event's image, even when getImage() returns null, so the
        // pager has a single page. Without an event it returns none.
        ArrayList<String> images = new ArrayList<>();
        if (event != null)
            images.add(event.getImage());
        return images;
    }

    /**
     * Escribe una animaci√≥n con el footer para mostrar u ocultar movimiento plano en el eje y
     *
     * @param view Vista a controlador
     * @param from posicion desde donde se inicia el movimiento en el eje y
     * @param to   posicion en la que se termina el movimiento en el eje y
     * @category ANIMATION
     */
    public void slideTo(final View view, float from, float to) {
        // Only the y position moves. setFillAfter keeps the view at its end offset after the 200
        // ms animation. Right after the animation starts the view is set to GONE when it slides
        // away, and to VISIBLE when it slides back to 0.
        TranslateAnimation animation = new TranslateAnimation(0, 0, from, to);
        animation.setDuration(200);
        animation.setFillAfter(true);
        view.startAnimation(animation);
        view.setVisibility(to == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Activa y desactiva los botones de siguiente y anterior dependiendo de la imagen que se est√© mostrando actualmente
     *
     * @param size {@link ImagePagerAdapter#mImages} tama√±o de las im√°genes cargadas
     * @category UX
     */
    private void refreshButtons(int size) {
        ImageButton prev = findViewById(R.id.prev);
        ImageButton next = findViewById(R.id.next);
        // With a single image neither arrow is shown. Otherwise the arrow that points past the
        // first or last index is hidden.
        if(size == 1){
            next.setVisibility(View.INVISIBLE);
            prev.setVisibility(View.INVISIBLE);
        }else{
            if (adapter.getCurrentIndexItem() == size-1) {
                next.setVisibility(View.INVISIBLE);
                prev.setVisibility(View.VISIBLE);
            } else if (adapter.getCurrentIndexItem() == 0) {
                next.setVisibility(View.VISIBLE);
                prev.setVisibility(View.INVISIBLE);
            } else {
                next.setVisibility(View.VISIBLE);
                prev.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Activa y desactiva el modo pantalla completa
     *
     * @param barIsShow {@link #barIsShow} Valida si la Action Bar esta visible o no
     * @category UX
     */
    private void standByMode(boolean barIsShow) {
        // true leaves fullscreen, so the status bar returns together with the action bar. false
        // enters fullscreen.
        if (!barIsShow) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Inner Class/** Clase que se encarga de crear y administrar el corrimientos entre las imagenes contenidas en el Intent Extra
     * {@link EventItem}
     *
     * @category ViewPager Adapter
     */
    private class ImagePagerAdapter extends PagerAdapter {

        //Puntero al layout template
        private LayoutInflater inflater;
        //Puntero al layout array con los path de las imagenes
        private ArrayList<String> mImages = new ArrayList<>();
        //Puntero al indice de la imagen actual
        private int currentItem = 0;

        /**
         * Constructor que se encarga de crear el template y puntero de imagenes para la creación de la vista.
         *
         * @param images Lista con los path de las imagenes a mostrar
         */
        private ImagePagerAdapter(ArrayList<String> images) {
            // The list is kept as given, so the page count follows its size.
            this.mImages = images;
            inflater = getLayoutInflater();
        }


        @Override
        public int getCount() {
            return mImages.size();
        }

        public void loadCurrentIndexItem(String currentImage) {
            ListIterator<String> iterator = mImages.listIterator();
            while (iterator.hasNext()) {
                String imageUri = "file:///" + iterator.next();
                if (imageUri.equals(currentImage)) {
                    //El index se resta de 1 dado que iterator(it) se preocupa por llevar el registro actual del index y si llega a su fin debe cambiar (Devuelve el index + 1)
                    this.currentItem = iterator.nextIndex() - 1;
                }
            }
        }

        /**
         * Devuelve el indice actual
         *
         * @return {@link #currentItem}
         */
        private int getCurrentIndexItem() {
            return currentItem;
        }

        /**
         * Se encarga de aumentar en 1 el indice actual
         */
        private void increasesCurrentIndexItem() {
            if (this.currentItem < getCount()) {
                this.currentItem++;
            }
        }

        /**
         * Se encarga de restar en 1 el indice actual
         */
        private void decreasesCurrentIndexItem() {
            if (this.currentItem > 0) {
                this.currentItem--;
            }
        }

        /**
         * Se encarga establecer un indice para el array de los path de imagenes
         */
        private void setCurrentIndexItem(int index) {
            this.currentItem = index;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so a view and its
            // key are the same instance.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = null;
            try {
                final Functions functions = new Functions(getApplicationContext());
                // itemActual is overwritten for every page the pager builds, including
                // neighbouring pages it prepares ahead. setPrimaryItem later sets it back to the
                // page actually on screen, and the menu actions read it.
                itemActual = mImages.get(position);
                //Optiene el Layout que muestra la imagen a ampliar
                imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
                ImageView imageView = imageLayout.findViewById(R.id.image);
                final ProgressBar spinner = imageLayout.findViewById(R.id.loading);
                //Define la imagen y el path de está
                String fileName = itemActual.substring(itemActual.lastIndexOf('/') + 1, itemActual.length());
                // The image is always loaded from the app's local storage folder under the same
                // file name, never from the original path in the list.
                String imageUri = "file:///" + functions.getPathStoreFilesApp() + fileName;
                final PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
                //Carga la imagen y define el estado de carga(uso de UniverdalLoader)
                imageLoader.displayImage(imageUri, imageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                        // The attacher is updated once the drawable changes, both on success and
                        // on the failure placeholder, so zoom and pan bounds match the new image.
                        // A cancelled load leaves the attacher untouched.
                        mAttacher.update();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                        mAttacher.update();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        spinner.setVisibility(View.GONE);
                    }
                });

                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        try {
                            final FrameLayout footer = findViewById(R.id.footer);
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            if (barIsShow) {
                                if (getSupportActionBar() != null) {
                                    getSupportActionBar().hide();
                                }
                                // The screen height is used as the slide distance, so the footer
                                // moves fully below the visible area.
                                slideTo(footer, 0, size.y);
                                // A size of 1 is passed only to force both arrows invisible while
                                // the bars are hidden. It does not reflect the number of images.
                                refreshButtons(1);
                                barIsShow = false;
                            } else {
                                //Debe ir antes de barIsShow = true
                                refreshButtons(mImages.size());
                                if (getSupportActionBar() != null) {
                                    getSupportActionBar().show();
                                }
                                slideTo(footer, size.y, 0);
                                barIsShow = true;
                            }
                            standByMode(barIsShow);
                        } catch (Exception e) {
                            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                                Log.e(resources.getString(R.string.TAG), "(setOnPhotoTapListener): " + e.getMessage());
                        }
                    }
                });

                // The page is inserted at child index 0 of the container.
                view.addView(imageLayout, 0);
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                    Log.e(resources.getString(R.string.TAG) + " (instantiateItem): ", e.getMessage());
                // On any error a fresh empty page is inflated, so the pager still receives a
                // non-null object for this position.
                imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            }
            return imageLayout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, and restoreState ignores its input. After recreation the
            // position comes from setCurrentItem in onCreate.
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            try {
                // ViewPager calls this repeatedly for the same page, so the title, counter and
                // index are only rewritten when the page changes. Position 0 is always let through
                // because instantiateItem has already set itemActual to the first image, and
                // without this the first page would never get its counter or title.
                if (!mImages.get(position).equals(itemActual) || position == 0) {
                    itemActual = mImages.get(position);
                    adapter.setCurrentIndexItem(position);
                    ((TextView) findViewById(R.id.countPage)).setText(resources.getString(R.string.lang_counter_page, position + 1) + " " + String.valueOf(mImages.size()));
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                    setTitle("");
                    // A null entry or the literal text "null" in any letter case leaves the title
                    // empty instead of showing that word.
                    if (mImages.get(position) != null && !mImages.get(position).equalsIgnoreCase("null")) {
                        setTitle(Html.fromHtml(mImages.get(position)).toString());
                    }
                    getSupportActionBar().setSubtitle("");
                    if (mImages.get(position) != null && !mImages.get(position).equalsIgnoreCase("null")) {
                        getSupportActionBar().setSubtitle(Html.fromHtml(mImages.get(position)).toString());
                    }
                }
                if (barIsShow) {
                    refreshButtons(mImages.size());
                }
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                    Log.e(resources.getString(R.string.TAG) + " (setPrimaryItem): ", e.getMessage());
            }
        }
    }
}

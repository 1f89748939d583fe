/*
 * Creates and migrates the app's local SQLite schema. onCreate builds every table in its version-5
 * form in one pass. onUpgrade instead runs the step methods changesVersion2 to changesVersion5 in
 * order, starting from the step after the stored version. The CREATE statements in onCreate and
 * the ones in the step methods must therefore stay identical, so that a fresh install and an
 * upgraded install end with the same tables. Any SQL error in either path is caught and logged
 * only when DEVELOPER_MODE is on.
 */
package com.calrito.viualcora.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calrito.viualcora.R;

public class ViuAlcoraSQLiteHelper extends SQLiteOpenHelper{

    /**
     * Kept so the callbacks can read the DEVELOPER_MODE flag and the log TAG from resources.
     */
    Context ctx;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * onUpgrade only has branches for oldVersion 1 to 4, so a new version needs a new
     * changesVersionN step added to every branch.
     */
    public static int DB_VERSION = 5;
    /**
     * Name of the database file; a different name opens a different file, which starts empty and
     * goes through onCreate.
     */
    public static String DB_NAME = "alcoraEventsV3";

    public ViuAlcoraSQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            // If a read-only handle was passed in, a writable one is requested before running any
            // DDL.
            if(db.isReadOnly()){
                db = this.getWritableDatabase();
                if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                    Log.v(ctx.getString(R.string.TAG),"isReadOnly");
                }
            }
            if(db != null){
                if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                    Log.v(ctx.getString(R.string.TAG),"create");
                }

                // Events table keyed by ID; SQLite ignores the "(20)" size on INTEGER and only
                // applies integer affinity. post_id/post_title come from step 3 and lang from step
                // 5, so new columns here must also be added by an ALTER in a step method.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_events ("+
                    "ID INTEGER (20) NOT NULL, "+
                    "title TEXT NOT NULL, "+
                    "content TEXT NOT NULL, "+
                    "more VARCHAR(255) NOT NULL  DEFAULT '', "+
                    "thumbnails  VARCHAR(255) NOT NULL  DEFAULT '', "+
                    "_EventStartDate INTEGER DEFAULT 0, "+
                    "_EventEndDate INTEGER DEFAULT 0, "+
                    "post_id INTEGER (20) DEFAULT 0, "+
                    "post_title TEXT DEFAULT NULL, "+
                    "_VenueAddress TEXT DEFAULT NULL, "+
                    "_VenueCity TEXT DEFAULT NULL, "+
                    "_VenueCountry TEXT DEFAULT NULL, "+
                    "_VenueProvince TEXT DEFAULT NULL, "+
                    "_VenueState TEXT DEFAULT NULL, "+
                    "_VenueZip TEXT DEFAULT NULL, "+
                    "_VenuePhone TEXT DEFAULT NULL, "+
                    "_VenueURL TEXT DEFAULT NULL, "+
                    "lang  VARCHAR(2) NOT NULL  DEFAULT 'es', "+
                    "PRIMARY KEY (ID)"+
                ");");


                // Category table; its lang column defaults to 'es', matching what changesVersion5
                // adds for upgraded installs.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_category ("+
                        "ID INTEGER (20) NOT NULL, "+
                        "title TEXT NOT NULL, "+
                        "iconCat  VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "iconMap VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "iconEvent VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "lang  VARCHAR(2) NOT NULL  DEFAULT 'es', "+
                        "PRIMARY KEY (ID)"+
                ");");

                // Favourites hold only event IDs; the primary key rejects a second insert of the
                // same ID.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_favorites ("+
                    "ID INTEGER (20) NOT NULL, "+
                    "PRIMARY KEY (ID)"+
                ");");

                // Composite key lets one ID be linked to several term_taxonomy_id values, but each
                // pair only once.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_relations ("+
                    "ID INTEGER (20) NOT NULL, "+
                    "term_taxonomy_id INTEGER (20) NOT NULL, "+
                    "PRIMARY KEY (ID, term_taxonomy_id)"+
                ");");

                // Same definition as in changesVersion2; the two must be kept identical.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_sending_notif ("+
                                "ID INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (ID)"+
                                ");");

                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_deleting_notif ("+
                                "ID INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (ID)"+
                                ");");

                // News defaults lang to 'ca', unlike events and categories, which default to 'es';
                // it already has lang from step 4, so changesVersion5 does not touch it.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_news ("+
                                "ID INTEGER (20) NOT NULL, "+
                                "title TEXT NOT NULL, "+
                                "content TEXT NOT NULL, "+
                                "more VARCHAR(255) NOT NULL  DEFAULT '', "+
                                "thumbnails  VARCHAR(255) NOT NULL  DEFAULT '', "+
                                " post_date INTEGER DEFAULT 0, "+
                                "lang  VARCHAR(2) NOT NULL  DEFAULT 'ca', "+
                                "PRIMARY KEY (ID)"+
                                ");");

                // Keyed on (ID, term_taxonomy_id), so the same post can be stored once per
                // taxonomy; latitude and longitude have no default and must be supplied on insert.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_post ("+
                                "ID INTEGER (20) NOT NULL, "+
                                "post_title TEXT NOT NULL DEFAULT '', "+
                                "post_content TEXT NOT NULL DEFAULT '', "+
                                "guid VARCHAR(255) NOT NULL  DEFAULT '', "+
                                "post_type VARCHAR(20) NOT NULL  DEFAULT 'post', "+
                                "menu_order INTEGER (11) DEFAULT 0, "+
                                "order_pa_latitud DOUBLE NOT NULL, "+
                                "order_pa_longitud DOUBLE NOT NULL, "+
                                "term_taxonomy_id INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (ID, term_taxonomy_id)"+
                                ");");


                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_term_relationships ("+
                                "post_id INTEGER (20) NOT NULL, "+
                                "term_taxonomy_id INTEGER (20) NOT NULL, "+
                                "term_taxonomy_id_related INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (post_id, term_taxonomy_id)"+
                                ");");


                // The key includes meta_value, so one post can hold several values for the same
                // meta_key, while an exact duplicate row is rejected.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_postmeta ("+
                                "post_id INTEGER (20) NOT NULL, "+
                                "meta_key VARCHAR(255) NOT NULL  DEFAULT '', "+
                                "meta_value TEXT NOT NULL DEFAULT '', "+
                                "term_taxonomy_id INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (post_id, meta_key, meta_value, term_taxonomy_id)"+
                                ");");


                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS app_favorites_pots ("+
                                "ID INTEGER (20) NOT NULL, "+
                                "term_taxonomy_id INTEGER (20) NOT NULL, "+
                                "PRIMARY KEY (ID, term_taxonomy_id)"+
                                ");");

            }
        }catch (Exception e){
            // Tables created before the failing statement stay in place; the remaining statements
            // are skipped.
            if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(ctx.getString(R.string.TAG),"(ViuAlcoraSQLiteHelper - onCreate): "+e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try{
            if(db.isReadOnly()){
                db = this.getWritableDatabase();
            }
            // Exactly one branch below matches, because oldVersion is never changed, and each
            // branch runs all remaining steps in order. For example, oldVersion 2 to newVersion 5
            // runs steps 3, 4 and 5. If a step throws, the steps after it in that chain are not
            // run.
            if(newVersion > oldVersion && db != null){
                if(oldVersion == 1){
                    //New tables sending notification
                    changesVersion2(db);
                    changesVersion3(db);
                    changesVersion4(db);
                    changesVersion5(db);
                }
                if(oldVersion == 2){
                    //New columns post_id, post_title to event
                    changesVersion3(db);
                    changesVersion4(db);
                    changesVersion5(db);
                }
                if(oldVersion == 3){
                    //News table and related tables
                    changesVersion4(db);
                    changesVersion5(db);
                }
                if(oldVersion == 4){
                    //Add language DB
                    changesVersion5(db);
                }
            }
        }catch (Exception e){
            if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(ctx.getString(R.string.TAG),"(ViuAlcoraSQLiteHelper - onUpgrade): "+e.getMessage());
            }
        }

    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running it against a database that already has these
     * tables does not fail.
     */
    private void changesVersion2(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS app_sending_notif ("+
                "ID INTEGER (20) NOT NULL, "+
                "PRIMARY KEY (ID)"+
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS app_deleting_notif ("+
                "ID INTEGER (20) NOT NULL, "+
                "PRIMARY KEY (ID)"+
                ");");
    }

    /**
     * ADD COLUMN has no IF NOT EXISTS form, so this step fails if post_id already exists. It must
     * run only on databases stored at version 2 or lower, which the branches in onUpgrade ensure.
     */
    private void changesVersion3(SQLiteDatabase db){
        db.execSQL("ALTER TABLE app_events ADD COLUMN post_id INTEGER (20) DEFAULT 0;");
        db.execSQL("ALTER TABLE app_events ADD COLUMN post_title TEXT DEFAULT NULL;");
    }
    /**
     * Creates the news and post-related tables with exactly the definitions used in onCreate.
     */
    private void changesVersion4(SQLiteDatabase db){
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS app_news ("+
                        "ID INTEGER (20) NOT NULL, "+
                        "title TEXT NOT NULL, "+
                        "content TEXT NOT NULL, "+
                        "more VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "thumbnails  VARCHAR(255) NOT NULL  DEFAULT '', "+
                        " post_date INTEGER DEFAULT 0, "+
                        "lang  VARCHAR(2) NOT NULL  DEFAULT 'ca', "+
                        "PRIMARY KEY (ID)"+
                        ");");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS app_post ("+
                        "ID INTEGER (20) NOT NULL, "+
                        "post_title TEXT NOT NULL DEFAULT '', "+
                        "post_content TEXT NOT NULL DEFAULT '', "+
                        "guid VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "post_type VARCHAR(20) NOT NULL  DEFAULT 'post', "+
                        "menu_order INTEGER (11) DEFAULT 0, "+
                        "order_pa_latitud DOUBLE NOT NULL, "+
                        "order_pa_longitud DOUBLE NOT NULL, "+
                        "term_taxonomy_id INTEGER (20) NOT NULL, "+
                        "PRIMARY KEY (ID, term_taxonomy_id)"+
                        ");");


        db.execSQL(
                "CREATE TABLE IF NOT EXISTS app_term_relationships ("+
                        "post_id INTEGER (20) NOT NULL, "+
                        "term_taxonomy_id INTEGER (20) NOT NULL, "+
                        "term_taxonomy_id_related INTEGER (20) NOT NULL, "+
                        "PRIMARY KEY (post_id, term_taxonomy_id)"+
                        ");");


        db.execSQL(
                "CREATE TABLE IF NOT EXISTS app_postmeta ("+
                        "post_id INTEGER (20) NOT NULL, "+
                        "meta_key VARCHAR(255) NOT NULL  DEFAULT '', "+
                        "meta_value TEXT NOT NULL DEFAULT '', "+
                        "term_taxonomy_id INTEGER (20) NOT NULL, "+
                        "PRIMARY KEY (post_id, meta_key, meta_value, term_taxonomy_id)"+
                        ");");


        db.execSQL(
                "CREATE TABLE IF NOT EXISTS app_favorites_pots ("+
                        "ID INTEGER (20) NOT NULL, "+
                        "term_taxonomy_id INTEGER (20) NOT NULL, "+
                        "PRIMARY KEY (ID, term_taxonomy_id)"+
                        ");");
    }

    /**
     * SQLite only allows adding a NOT NULL column when it has a non-null default, so existing
     * events and categories all receive 'es'.
     */
    private void changesVersion5 (SQLiteDatabase db){
        db.execSQL("ALTER TABLE app_events ADD COLUMN lang  VARCHAR(2) NOT NULL  DEFAULT 'es';");
        db.execSQL("ALTER TABLE app_category ADD COLUMN lang  VARCHAR(2) NOT NULL  DEFAULT 'es';");
    }
}

/*
 * Keeps vault records in a lazily opened database named vault.db and pairs each record change with
 * a matching folder change through VaultMediaFiles. Listing photo vaults (type 0) or video vaults
 * (type 1) puts a built-in default vault with id -1 first. The stored vaults of that type follow,
 * each with a file count filled in at call time. Database and null-pointer failures are logged and
 * become false or a shorter list instead of being thrown.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.entity.VaultEntity;
import com.brivanix.applock.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;

public class VaultRepository {
	private final static String TAG = VaultRepository.class.getSimpleName();
	
	/**
	 * Marked volatile so the double-checked creation below publishes the fully built instance to
	 * other threads.
	 */
	private static volatile DatabaseManager vaultDb;
	
	public static DatabaseManager getVaultDb(Context context){
		if(vaultDb == null){
			// Locks on the TAG string. The second null check stops two threads that both passed
			// the first check from opening the database twice.
			synchronized (TAG) {
				if(vaultDb == null){
					DatabaseManager.DatabaseConfig options = new  DatabaseManager.DatabaseConfig();
					options.setDbName("vault.db");
					options.setDbVersion(1);
					vaultDb  = DatabaseFactory.getDb(options);
				}
			}
		}
		return vaultDb;
	}

	public  static  boolean  addVaultEntity(Context context, VaultEntity entity){
		try{
			// The record is saved only after its folder exists. If the folder cannot be made,
			// nothing is written and false is returned.
			boolean ensureVault = VaultMediaFiles.ensureVaultDir(entity);
			if(ensureVault){
				VaultRepository.getVaultDb(context).save(entity);
				return  true;
			}else
				return  false;
		}catch(DbException ex){
			ex.printStackTrace();
		}catch(NullPointerException nx){
			nx.printStackTrace();
		}
		return false;
	}

	public  static  List<VaultEntity> getPhotoVaults(Context context){
		List<VaultEntity> vaults = new ArrayList<VaultEntity>();
		// The default photo vault is built on each call rather than read from the database, and
		// its path is the photo directory's default subfolder.
		VaultEntity defaultPhotoEntiy = new VaultEntity();
		defaultPhotoEntiy.setType(0);
		defaultPhotoEntiy.setId(-1);
		defaultPhotoEntiy.setName(context.getString(R.string.my_photo));
		defaultPhotoEntiy.setPath(VaultMediaFiles.photoDirPath  + "/default");
		defaultPhotoEntiy.setCount(VaultMediaFiles.countVaultFiles(defaultPhotoEntiy));
		VaultMediaFiles.ensureVaultDir(defaultPhotoEntiy);
		vaults.add(defaultPhotoEntiy);
		try{
			List<VaultEntity> photoVaults = VaultRepository.getVaultDb(context).selector(VaultEntity.class).
					where("type", "=", 0)
					.findAll();
			for(VaultEntity entity: photoVaults){
				entity.setCount( VaultMediaFiles.countVaultFiles(entity));
			}
			// If the query throws, the list holds only the default vault.
			vaults.addAll(photoVaults);
		}catch(DbException ex){
			ex.printStackTrace();
		}catch(NullPointerException nx){
			nx.printStackTrace();
		}
		return vaults;
	}

	public  static  List<VaultEntity> getVideoVaults(Context context){
		List<VaultEntity> videoVaults = new ArrayList<VaultEntity>();
		VaultEntity defaultVideoEntity = new VaultEntity();
		defaultVideoEntity.setType(1);
		defaultVideoEntity.setId(-1);
		defaultVideoEntity.setName(context.getString(R.string.my_video));
		// The default video vault mirrors the photo one, with type 1 and the video directory's
		// default subfolder.
		defaultVideoEntity.setPath(VaultMediaFiles.videoDirPath + "/default");
		defaultVideoEntity.setCount(VaultMediaFiles.countVaultFiles(defaultVideoEntity));
		VaultMediaFiles.ensureVaultDir(defaultVideoEntity);
		videoVaults.add(defaultVideoEntity);
		try{
			List<VaultEntity> vEntities = VaultRepository.getVaultDb(context).selector(VaultEntity.class)
					.where("type", "=", 1).findAll();
			for(VaultEntity entity: vEntities){
				entity.setCount( VaultMediaFiles.countVaultFiles(entity));
			}
			videoVaults.addAll(vEntities);
		}catch(DbException ex){
			ex.printStackTrace();
		}catch(NullPointerException nx){
			nx.printStackTrace();
		}
		return videoVaults;
	}



	public static void removeVaultEntity(Context context, VaultEntity vaultEntity) {
		try{
			// The database row is removed only when the folder deletion reports success; otherwise
			// the row stays in place.
			boolean deleteVault = VaultMediaFiles.deleteVault(vaultEntity);
			if(deleteVault){
				VaultRepository.getVaultDb(context).delete(vaultEntity);
			}
		}catch(DbException ex){
			ex.printStackTrace();
		}catch(NullPointerException nx){
			nx.printStackTrace();
		}
	}

	/**
	 * path is compared exactly against the path column. A database error reads as false.
	 */
	public static boolean  hasVaultPath(Context context, String path){
		boolean res = false;
		try {
			long count = VaultRepository.getVaultDb(context).selector(VaultEntity.class)
					.where("path", "=", path).count();
			res = count > 0;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return res;
	}
}

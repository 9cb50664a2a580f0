/*
 * Drives the contextual action bar shown while list items are selected: it inflates the menu,
 * records which tab the selection belongs to, and dispatches open, copy, paste, edit and delete.
 * Open either hands one file to a player, as a file URI on tab 1 or through a LocalHttpServer on
 * localhost:8080 otherwise, or, for several files or a playlist, writes an M3U8 file and opens
 * that. Copy marks the selection and puts the activity into copy mode, while paste, edit and
 * delete only show dialogs. When the mode ends, the selection and copy marks of the recorded tab
 * are cleared.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileActionCallback implements ActionMode.Callback {

	final MainActivity activity;
	
	public FileActionCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Chosen by currentTab, the tab visible now. Copy and onDestroyActionMode use selectedTab
		// instead, which is the tab where the mode was started.
		BaseFileFragment triggerTab;
		
		// Je nachdem welcher Tab zuletzt gewählt wurde
		if(MainActivity.currentTab == 0) {
			// Without a stick tab 0 holds no list (paste is then refused below)
			triggerTab = activity.tab0Fragment instanceof BaseFileFragment ? (BaseFileFragment) activity.tab0Fragment : null;
		} else {
			triggerTab = activity.tab1Fragment;
		}

		boolean handled;
		
		switch (item.getItemId()) {
		
		// Only a selection count of exactly 1 takes the single-file path. More than one goes
		// straight to the playlist branch below, and 0 does nothing.
		case R.id.cab_open:
			// Gesetzt, wenn die Auswahl als Playlist verarbeitet werden soll
			boolean openAsPlaylist = false;

			// Wenn genau eine Datei ausgewählt ist
			if(triggerTab.model.getSelectionCount() == 1) {
				// Ermitteln des Index des zuerst auftauchenden ausgewählten Objektes
				int i = triggerTab.model.getSingleSelectedIndex();
				// i is passed on to getNameAt, to getFileAt, and is stored in activity.cacheIndex
				// for the caching dialog.
				String filename = triggerTab.model.getNameAt(i);

				// Dateityp der Datei ermitteln
				int dotindex = filename.lastIndexOf(".");
				// Takes the text after the last dot, with case kept: "live.set.mp3" gives "mp3",
				// and "README" gives an empty extension.
				String extension;

				if(dotindex >= 0) {
					extension = filename.substring(dotindex+1);
				} else {
					extension = "";
				}

				// Extension prüfen, ob .m3u (bei Remote-Server, falls diese falsch behandelt wird)
				if(MainActivity.currentTab != 1 && (extension.equals("m3u") || extension.equals("m3u8"))) {

					// Extension ist die einer Playlist, daher direkt zur Playlist springen
					openAsPlaylist = true;

				} else {

					// Aufs Streaming vorbereiten
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

					if (mimetype == null) {
						switch (extension) {
							case "aac":
								mimetype = "audio/aac";
								break;
							case "m3u8":
							case "M3U8":
								mimetype = "application/x-mpegURL";
								break;
							case "M3U":
								mimetype = "audio/x-mpegurl";
								break;
							case "ts":
							case "m2ts":
							case "m2t":
							case "mts":
								mimetype = "video/mp2ts";
								break;
							case "mka":
								mimetype = "audio/x-matroska";
								break;
							case "mkv":
								mimetype = "video/x-matroska";
								break;
							case "oga":
							case "OGG":
								mimetype = "application/ogg";
								break;
							case "MP3":
								mimetype = "audio/mpeg";
								break;
							case "FLAC":
								mimetype = "application/x-flac";
								break;
							case "WAV":
								mimetype = "audio/x-wav";
								break;
							default:
								// Kein bekannter Typ: beliebigen Player zulassen
								mimetype = "*/*";
						}
					}

					Uri streamUri;

					// Tab 1 files go out as a file URI. Otherwise a LocalHttpServer built on the
					// model, the filename and the mime type serves the file, and the player gets a
					// localhost URL.
					if(MainActivity.currentTab == 1) {

						streamUri = Uri.fromFile(triggerTab.model.getFileAt(i));

					} else {

						// Only one server is kept at a time: any running one is stopped and
						// cleared before a new one is created on port 8080.
						if (activity.httpServer != null) {
							activity.httpServer.stop();
							activity.httpServer = null;
						}

						activity.httpServer = new LocalHttpServer(8080, triggerTab.model, filename, mimetype);
						
						try {
							activity.httpServer.start();
						} catch (IOException ioe) {
						}
						
						streamUri = Uri.parse("http://localhost:8080/" + filename);

					}
					
					Intent streamingIntent = new Intent();
					streamingIntent.setAction(android.content.Intent.ACTION_VIEW);
					streamingIntent.setDataAndType(streamUri, mimetype);

					// Gibt es für den angegebenen Mimetyp einen Player?
					List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(
							streamingIntent, PackageManager.MATCH_DEFAULT_ONLY);

					// MATCH_DEFAULT_ONLY keeps only activities that can take this implicit
					// ACTION_VIEW intent. With none, tab 1 falls back to a chooser and other tabs
					// to the caching dialog.
					if (list.size() > 0) {
						activity.startActivity(streamingIntent);
					} else if(MainActivity.currentTab == 1) {
						// A phone file needs no caching: the chooser opens it
						activity.startActivity(Intent.createChooser(streamingIntent, activity.getString(R.string.cab_open_chooser)));
					} else {

						// Mimetype-String merken
						activity.cacheMimeType = mimetype;
						// The dialog is created without arguments, so the mime type, name and
						// index are set on the activity before show() is called.
						activity.cacheFileName = filename;
						// Index der (einzelnen) Datei merken
						activity.cacheIndex = i;

						CacheConfirmDialog dialog = new CacheConfirmDialog();
						dialog.show(activity.getSupportFragmentManager(), "file_caching");
					}
				}
					
			}
			
			// Variable true oder mehr als eine Datei ausgewählt: Zur Playlist springen
			if(openAsPlaylist || triggerTab.model.getSelectionCount() > 1) {
				// Reached for a lone .m3u or .m3u8 on a tab other than 1, or for two or more
				// selected files. smpInstalled is read only after detectSmp has run.
				activity.detectSmp();
				
				if(activity.smpInstalled) {
					
					// Eine M3U-Playlist generieren
					PlaylistManager playlist = new PlaylistManager(triggerTab.model);
					
					// Nur für den USB-Tab
					if(MainActivity.currentTab == 0) {
						// Playlistdateien laden bzw. jeweils exportieren, bevor diese
						// eingetragen werden
						List<ListItem> selectedTemp = triggerTab.model.getSelectedFiles();

						// Each selected item is either a playlist file, which is copied to the
						// cache and merged into the new playlist, or a single entry. Only
						// lowercase m3u and m3u8 count as playlists here.
						for(int i = 0; i < selectedTemp.size(); i++) {
							// Dateityp der Datei ermitteln
							String filename = selectedTemp.get(i).name;
							int dotindex = filename.lastIndexOf(".");
							String extension;
							
							if(dotindex >= 0) {
								extension = filename.substring(dotindex+1);						
							} else {
								extension = "";
							}

							if(extension.equals("m3u") || extension.equals("m3u8")) {

								File temp;
								File cacheDir = activity.getCacheDir();
								// The same temp.m3u or temp.m3u8 is reused for every playlist in
								// the loop. It is loaded in the same iteration, before the next
								// export replaces it.
								temp = new File(cacheDir, "temp." + extension);

								if(temp.exists()) {
									temp.delete();
								}
								
								// Zugehöriges Exportfile
								BufferedOutputStream fos = null;
								boolean success = true;
								
								try {
									fos = new BufferedOutputStream(new FileOutputStream(temp));
								} catch (FileNotFoundException fli) {
									success = false;
								}
								
								// Runs only if the output file could be opened. The buffer holds
								// one chunk of getChunkSize() bytes for each readChunk call.
								if(success) {
									// Schreibpuffer anlegen
									byte buffer[] = new byte[triggerTab.model.getChunkSize()];
									
									int b;
									// j is the item's index in the model, which getSizeAt and
									// openFileAt take, whereas i is only its position in the
									// selection list.
									int j;

									// Index ermitteln
									j = selectedTemp.get(i).index;
									// Länge ermitteln
									long filesize = triggerTab.model.getSizeAt(j);
									triggerTab.model.openFileAt(j);

									// openFileAt, readChunk and closeFile must run in this order.
									// The loop counts the size down: 10000 bytes with 4096-byte
									// chunks reads 4096, 4096 and then 1808. A read of 0 or a
									// write error ends the loop as a failure.
									while (filesize != 0 && success) {
										b = triggerTab.model.readChunk(buffer);
										if (b == 0) {
											success = false;
										} else {
											try {
												fos.write(buffer, 0, b);
											} catch (IOException ioe) {
												success = false;
											}
											filesize -= b;
										}
									}
									triggerTab.model.closeFile();
									
									// Closed even when the flush fails
									try {
										fos.flush();
									} catch (IOException failure) {
										success = false;
									}
									try {
										fos.close();
									} catch (IOException failure) {
										success = false;
									}
								}
								
								// A partly written export is never loaded.
								if(success) {
									// Playlist laden
									playlist.loadPlaylist(temp);
								}
								
							} else {
								playlist.addEntry(selectedTemp.get(i));
							}
						}
						
						// The playlist for the player is written to nuofm/nuofm2smp.m3u8 under
						// external storage, and that file's URI is what gets opened.
						File externalDir = Environment.getExternalStorageDirectory();
						File targetDir = new File(externalDir, "nuofm");
						targetDir.mkdirs();
						File targetFile = new File(targetDir, "nuofm2smp.m3u8");
						playlist.savePlaylist(targetFile);

						if (activity.httpServer != null) {
							activity.httpServer.stop();
							activity.httpServer = null;
						}

						// This server gets the whole playlist instead of one file, and it replaces
						// any running one on port 8080.
						activity.httpServer = new LocalHttpServer(8080, triggerTab.model, playlist);

						try {
							activity.httpServer.start();
						} catch (IOException ioe) {
						}

						// Playlist mit SMP öffnen
						Uri uri = Uri.fromFile(targetFile);
						Intent streamingIntent = new Intent();
						streamingIntent.setAction(android.content.Intent.ACTION_VIEW);
						streamingIntent.setDataAndType(uri, "application/x-mpegURL");
						// Uses flags 0 here, unlike MATCH_DEFAULT_ONLY above. If nothing matches,
						// a chooser is shown instead.
						List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(
								streamingIntent, 0);
						if (list.size() > 0) {
							activity.startActivity(streamingIntent);
						} else {
							Intent chooser = Intent.createChooser(streamingIntent, activity.getString(R.string.cab_open_chooser));
							activity.startActivity(chooser);
						}
						
					}
				} else {
					// Hinweis auf Unfähigkeit
					SmpErrorDialog sed = new SmpErrorDialog();
					sed.show(activity.getSupportFragmentManager(), "smp_error");
				}
			}
				
			handled = true;
			break;
		
		case R.id.cab_copy:
			
			BaseFileFragment copyTab;
			
			// The copy source is the tab where the action mode began (selectedTab), which can
			// differ from the visible tab.
			if(activity.selectedTab == 0) {
				copyTab = (BaseFileFragment) activity.tab0Fragment;
			} else {
				copyTab = activity.tab1Fragment;
			}
			
			copyTab.model.copySelected();
			((BaseAdapter)copyTab.getListAdapter()).notifyDataSetChanged();
			
			activity.enterCopyMode();
			
			activity.updateSelectionTitle(copyTab.model.getSelectionCount());

			handled = true;
			break;
		
		case R.id.cab_paste:
			// The checks run in order, and the first match wins. Paste is refused into the source
			// tab, into the root of tab 1, into tab 0 when mountPending is false, and into tab 0
			// in ntfsMode. Only if none of these applies is the confirm dialog shown.
			if(activity.selectedTab == MainActivity.currentTab) {
				// Fehlermeldung
				PasteErrorDialog ped = new PasteErrorDialog();
				ped.show(activity.getSupportFragmentManager(), "paste_error");
				
			} else if(MainActivity.currentTab == 1 && activity.tab1Fragment.model.isAtRoot()) {
				// Fehlermeldung
				RootPasteErrorDialog rped = new RootPasteErrorDialog();
				rped.show(activity.getSupportFragmentManager(), "root_paste_error");
				
			} else if(MainActivity.currentTab == 0 && !activity.mountPending) {
				// Fehlermeldung (Kein Gerät)
				NoDeviceDialog nde = new NoDeviceDialog();
				nde.show(activity.getSupportFragmentManager(), "nodev_error");
				
			} else if(MainActivity.currentTab == 0 && activity.ntfsMode) {
			    // Fehlermeldung (Gerät Read-Only)
                ReadOnlyErrorDialog roed = new ReadOnlyErrorDialog();
                roed.show(activity.getSupportFragmentManager(), "readonly_error");

			} else {
				// Dialog anzeigen
				CopyConfirmDialog copydialog = new CopyConfirmDialog();
				copydialog.show(activity.getSupportFragmentManager(), "copy");
			}

			handled = true;
			break;
		
		case R.id.cab_edit:
			// Edit and delete only open dialogs, which get no arguments here.
			RenameFileDialog renamedialog = new RenameFileDialog();
			renamedialog.show(activity.getSupportFragmentManager(), "edit");
			
			handled = true;
			break;
			
		case R.id.cab_delete:
			DeleteConfirmDialog deletedialog = new DeleteConfirmDialog();
			deletedialog.show(activity.getSupportFragmentManager(), "delete");
			
			handled = true;
			break;
			
		default:
			// Returning false leaves unknown menu items to other handlers.
			handled = false;
		}
		
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		BaseFileFragment deselectTab;
		
		// Uses selectedTab, so the selection of the tab where the mode began is cleared even after
		// a swipe to the other tab.
		if(activity.selectedTab == 0) {
			deselectTab = (BaseFileFragment) activity.tab0Fragment;
		} else {
			deselectTab = activity.tab1Fragment;
		}
		
		// Cleared so the activity no longer refers to the finished mode.
		activity.actionMode = null;
		
		// Kontrolllogik, da Auswahl gelöscht wird
		if(deselectTab.model.isAllSelected()) {
			((CheckBox)deselectTab.view.findViewById(R.id.listheader_checkbox)).setChecked(false);
		}
		
		// isAllSelected is checked above, before this line, because after clearSelection it could
		// no longer report the full selection.
		deselectTab.model.clearSelection();

		// Ggf. Kopiermodus verlassen
		deselectTab.model.clearCopied();
		// Copy mode ends together with the copied marks, so a later selection starts outside paste
		// mode.
		activity.copyMode = false;

		((BaseAdapter)deselectTab.getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		activity.getMenuInflater().inflate(R.menu.cab_menu, menu);

		// Fixes which tab this mode belongs to. Copy, paste and onDestroyActionMode all read it.
		activity.selectedTab = MainActivity.currentTab;
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework that the menu was not changed.
		return false;
	}

}

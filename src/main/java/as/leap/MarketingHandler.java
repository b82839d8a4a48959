/*
 * Picks and shows in-app marketing campaigns and records campaign events. Messages posted to this
 * handler's looper run handleMessage: codes 0 and 2 record an event for the message's campaign,
 * and 1001 matches a named event against the campaign list. A matched campaign's creative is
 * downloaded as a zip and unpacked into an HTML folder on a single background thread, then the
 * dialog is posted back to the looper. Files are keyed by campaign id, and a fragment manager must
 * be set before any dialog can show.
 */
package as.leap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;
import as.leap.internal.marketing.Campaign;
import as.leap.internal.marketing.Creative;
import as.leap.internal.marketing.EventEntity;
import as.leap.utils.DeviceInfo;
import as.leap.utils.FileHandles;
import as.leap.utils.FileUtils;
import as.leap.utils.LASUtils;
import as.leap.utils.ManifestInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the handler used to process campaigns
 */
public class MarketingHandler extends Handler {
	
	private static final String logTag = MarketingHandler.class.getName();
	
	// single thread to download and decompress creative files
	private ExecutorService executor;

	/**
	 * Both timeouts are in milliseconds (15 * 1000 = 15000) and are applied to every creative
	 * download.
	 */
	private int connectTimeout = 15 * 1000;
	private int readTimeout	= 15 * 1000;
	
	// handlers for zip and html files
	private FileHandles.FileHandle zipHandle;
	private FileHandles.FileHandle htmlHandle;
	
	// current displaying campaign id
	private String currentCampaignId;
	
	/**
	 * Stays null until setFragmentManager is called; while null, campaigns are still downloaded
	 * and unpacked but never shown.
	 */
	private FragmentManager fragmentManager;
	
	public MarketingHandler(Looper loop) {
		super(loop);
		// One worker thread runs download and unzip jobs one at a time, in the order
		// prepareCreative queues them.
		executor = Executors.newFixedThreadPool(1);
		zipHandle = LASConfig.getCacheDir("marketing_zip");
		htmlHandle = LASConfig.getCacheDir("marketing_html");
	}

	/**
	 * Returns false if the source is missing or any read fails, and true after all entries are
	 * written. Directory entries become folders and file entries are streamed into files under
	 * dest.
	 */
	public static boolean decompressFile(FileHandles.FileHandle src, FileHandles.FileHandle dest) {
		if (!src.exist()) {
			return false;
		}
		
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(src.getInputStream());
			
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				// The base folder is rebuilt for each entry and each entry's path is resolved
				// against it.
				File theFullPath = new File(dest.getFile().getAbsolutePath());
				File entryFile = new File(theFullPath, ze.getName());
				// An entry whose canonical path falls outside dest, for example a name such as
				// "../x", is skipped and not written.
				if (!isInsideDir(theFullPath, entryFile)) {
					zis.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					FileHandles.absolute(dest, ze.getName()).mkDirs();
				} else {
					// Creates dest itself before the first file is written, in case the archive
					// has no directory entries.
					theFullPath.mkdirs();
					FileUtils.copyTo(zis, FileHandles.absolute(entryFile).getOutputStream());
					zis.closeEntry();
				}
			}
		} catch (IOException e) {
			LASLog.internal.logException(logTag, e);
			return false;
		} finally {
			if (null != zis) {
				try {
					zis.close();
					zis = null;
				} catch (IOException e) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved first. With base
	 * /c/html/42, /c/html/42/a/index.html passes, while /c/html/420/x fails because the prefix
	 * must end with a separator.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Sends the message to this handler's own looper, so handleMessage runs there and not on the
	 * caller's thread.
	 */
	public void queueMessage(Message msg) {
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		
		LASLog.i(logTag, "handle message " + msg.what + " - "+ msg.obj);
		
		// Nothing is done for any message code until a campaign list is available and not empty.
		List<Campaign> campaigns = LASMarketing.getCampaignList();
		if (null == campaigns || campaigns.isEmpty()) {
			return;
		}
		
		switch (msg.what) {
		
			// Codes 0 and 2 take the same path and differ only in the event type string they
			// record ("0" or "2").
			case 0: {
				MarketingMessage campaignMessage = (MarketingMessage)msg.obj;
				saveCampaign(campaignMessage.getFromCampaign(), msg.what+"");
			}
			break;
			
			// Campaign Event
			case 1001: {
				String event = (String) msg.obj;
				handleCampaignEvent(campaigns, event);
			}
			break;
			
			case 2: {
				MarketingMessage campaignMessage = (MarketingMessage)msg.obj;
				saveCampaign(campaignMessage.getFromCampaign(), msg.what+"");
			}
			break;
		}
	}
	
	/**
	 * Keeps every valid campaign that matches the event. If the campaign chosen last time for this
	 * event is among them, it becomes the only candidate. Otherwise one candidate is picked at
	 * random.
	 */
	private void handleCampaignEvent(List<Campaign> campaigns, String event) {
		String previousMatchedCampaignId = null;
		EventEntity eventEntity = LASMarketing.getEventEntity(event);
		if (null != eventEntity) {
			previousMatchedCampaignId = eventEntity.getCampaignId();
		}
		
		LASLog.i(logTag, "previousMatchedCampaignId is " + previousMatchedCampaignId);
		
		List<Campaign> matchedCampaigns = new ArrayList<Campaign>();
		for (Campaign campaign: campaigns) {
			if (campaign.isValid() && campaign.matchesEvent(event)) {
				matchedCampaigns.add(campaign);
				// The loop stops at the first match with the stored campaign id, so that campaign
				// keeps being chosen for this event.
				if (null != previousMatchedCampaignId && previousMatchedCampaignId.equals(campaign.getObjectId())) {
					matchedCampaigns.clear();
					matchedCampaigns.add(campaign);
					break;
				}
			}
		}
		
		// no matched campaigns
		if (matchedCampaigns.isEmpty()) {
			return;
		}
		
		Campaign targetCampaign = null;
		//target a campaign
		Random randomGenerator = new Random();
		// nextInt returns a value from 0 up to size - 1; with three matches, the index is 0, 1 or
		// 2.
		int randomInt = randomGenerator.nextInt(matchedCampaigns.size());
		targetCampaign = matchedCampaigns.get(randomInt);
		if (null == targetCampaign) {
			return;
		}
		
		// The first time an event is seen, a new entity is made, so the choice can be stored and
		// reused next time.
		if (null == eventEntity) {
			eventEntity = new EventEntity();
		}
		eventEntity.setCampaignId(targetCampaign.getObjectId());
		eventEntity.setEventId(event);
		LASMarketing.saveEventEntity(eventEntity);
		
		// Set before the background work starts, so it names the chosen campaign even if its
		// download or display later fails.
		currentCampaignId = targetCampaign.getObjectId();
		MarketingMessage message = createMessage(targetCampaign, targetCampaign.getTargetCreative());
		
		prepareCreative(message);
	}
	
	/**
	 * Each step must succeed before the next one runs: download, then unzip, then set the path,
	 * then display. A failure ends the job quietly.
	 */
	void prepareCreative(final MarketingMessage message) {
		 executor.execute(new Runnable() {
			 public void run() {
				 LASLog.internal.debug(logTag, "run service");
				 boolean downloadMessage = downloadIfNeeded(message);
				 if (!downloadMessage) {
					 return;
				 }
				// decompress file
				FileHandles.FileHandle zipFile = zipFileFor(message);
				FileHandles.FileHandle htmlDir = htmlDirFor(message);
				// Unzips into the HTML folder for the same campaign id that the zip was downloaded
				// under.
				boolean unzipFile = decompressFile(zipFile, htmlDir);

				if(!unzipFile){
					return;
				}
				// Assumes the creative archive has an index.html at its root, for example
				// <htmlDir>/index.html.
				message.setHtmlPath(htmlDir.getFile().getAbsolutePath() + "/" + "index.html");
				displayCampaign(message);
			}
		 });
	 }
	
	/**
	 * Tablets get the creative's tablet URL and size, and all other devices get the phone values.
	 * The position comes from the creative either way.
	 */
	private MarketingMessage createMessage(Campaign campaign, Creative creative) {
		MarketingMessage message = new MarketingMessage();
		message.setFromCampaign(campaign);
		message.setCampaignId(campaign.getObjectId());
		message.setLocation(creative.getPosition());
		if (DeviceInfo.isTabletDevice(LASConfig.getApplicationContext())) {
			message.setUrl(creative.getTabletUrl());
			message.setWidth(creative.getTabletWidth());
			message.setHeight(creative.getTabletHeight());
		} else {
			message.setUrl(creative.getPhoneUrl());
			message.setWidth(creative.getPhoneWidth());
			message.setHeight(creative.getPhoneHeight());
		}
		
		return message;
	}
	
	/**
	 * Runs on the worker thread. It returns early when no fragment manager is set or a dialog with
	 * the shared tag is already showing, so at most one campaign dialog is shown at a time.
	 */
	public void displayCampaign(final MarketingMessage message) {				
		LASLog.internal.debug(logTag, "displayCampaign " + message.getFromCampaign().getTargetCreativeId());
		if (fragmentManager == null) {
			return;
		}
		Fragment prev = fragmentManager.findFragmentByTag("las_marketing_dialog");
		if (prev != null) {
			return;
		}
		
		// The fragment transaction is posted so it runs on this handler's looper and not on the
		// worker thread.
		post(new Runnable() {
            
            @Override
            public void run() {
            	LASLog.internal.debug(logTag, "display fragment");
            	MarketingDialogFragment.newInstance(message)
    					.show(fragmentManager, "las_marketing_dialog");
    			// Runs the show transaction at once, so a later findFragmentByTag for the same tag
    			// finds this dialog and blocks a second one.
    			fragmentManager.executePendingTransactions();
            }
        });
	}

	/**
	 * Builds a JSON record of the campaign, app, device, user and event type. A JSONException on
	 * any key is rethrown as that key's encoding error.
	 */
	private void saveCampaign(Campaign campaign, String eventType) {
        JSONObject options = new JSONObject();
        try {
            options.put("uuid", LASUtils.getUUID());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("uuid", e);
        }

        try {
            options.put("campaignId", campaign.getObjectId());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("campaignId",e);
        }
        try {
            options.put("appVersion",
                    ManifestInfo.getAppVersion(LASConfig.getApplicationContext()));
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("appVersion",e);
        }

        try {
            options.put("osVersion", DeviceInfo.getOSVersion());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("osVersion",e);
        }

        try {
            options.put("title", campaign.getTitle());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("title",e);
        }
        
        try {
            options.put("appUserId", LASInstallation.getAppUserId());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("appUserId",e);
        }
        
        try {
            options.put("creative", campaign.getTargetCreativeId());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("creative",e);
        }

        try {
            options.put("campaignType", campaign.getType());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("campaignType",e);
        }
  
        try {
            options.put("eventType", eventType);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("eventType",e);
        }

        LASLog.internal.debug(logTag, "save campaign " + options.toString());
        
        // The record is stored before listeners are notified, so a listener that runs on
        // notifyEvent can find it.
        MarketingEvent.saveEvent(options);
        
        // Wakes the event listeners registered with the shared event manager; PaymentEvent
        // registers one of them.
        LASConfig.getEventManager().notifyEvent();
    }
	
	public void setFragmentManager(FragmentManager fragManager) {
		fragmentManager = fragManager;
	}

	/**
	 * dismiss current displaying in-app message
	 */
	public void dismissCurrentInAppMessage() {
		// Does nothing when no fragment manager is set, or when the tagged fragment is missing or
		// of another type.
		if (null == fragmentManager) {
			return;
		}
		
		Fragment fragment = fragmentManager.findFragmentByTag("las_marketing_dialog");
		if (null != fragment) {
			if (fragment instanceof MarketingDialogFragment) {
				MarketingDialogFragment dialogFragment = (MarketingDialogFragment)fragment;
				dialogFragment.dismiss();
			}
		}
	}
	
	/**
	 * Always downloads, writing to the zip path for the message's campaign id, so a later download
	 * for the same campaign replaces the earlier file.
	 */
	private boolean downloadIfNeeded(MarketingMessage message) {
		LASLog.internal.debug(logTag, "downloadMessageIfNeeded");
		
		FileHandles.FileHandle targetFileHandle = zipFileFor(message);
		
		return downloadFile(message.getUrl(), targetFileHandle);
	}
	
	/**
	 * Returns true only when the server answers 200 and the body is fully copied into the target.
	 * A non-200 status or an IOException is logged and returns false.
	 */
	private boolean downloadFile(String urlpath, FileHandles.FileHandle targetFileHandle) {
		
		InputStream is = null;
		
		HttpURLConnection conn = null;
        
        try {
        	if (!urlpath.startsWith("http")) {
        		urlpath = "http://" + urlpath;
        	}
        	
        	URL url = new URL(urlpath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
            
            int responseCode = conn.getResponseCode();            
            if (responseCode != HttpURLConnection.HTTP_OK) {
            	// A response without a body has no error stream.
            	is = conn.getErrorStream();
            	// The error body, or an empty string if there is none, becomes the exception
            	// message, and the HTTP status is attached to the exception for the log.
            	LASException lasException = LASExceptionHandler.apiError(is == null ? "" : FileUtils.readString(is));
            	lasException.setHttpStatusCode(conn.getResponseCode());
            	LASLog.internal.error(logTag, lasException.getMessage());
            	return false;
            } else {
            	is = conn.getInputStream();
            }
            
            FileUtils.copyTo(is, targetFileHandle.getOutputStream());
            
        } catch (IOException e) {
        	LASLog.internal.error(logTag, e.getMessage());
        	return false;
        } finally {
        	// The input stream and the connection are closed on every path, including the early
        	// return for a non-200 status.
        	try {
        		if (null != is) {
        			is.close();
        			is = null;
        		}
        	} catch (IOException e) {
        	}
        	
        	if (null != conn) {
        		conn.disconnect();
        		conn = null;
        	}
        }
		
		return true;
	}
	
	/**
	 * Gives the same folder as htmlDirFor when the message's campaign id is this campaign's object
	 * id.
	 */
	public FileHandles.FileHandle getTargetHtmlDir(Campaign campaign) {
		return FileHandles.absolute(htmlHandle, campaign.getObjectId());
	}

	private FileHandles.FileHandle htmlDirFor(MarketingMessage message) {
		return FileHandles.absolute(htmlHandle, message.getCampaignId());
	}

	private FileHandles.FileHandle zipFileFor(MarketingMessage message) {
		return FileHandles.absolute(zipHandle, message.getCampaignId());
	}

	String getCurrentCampaignId() {
		return currentCampaignId;
	}
	
	
	public static String getLogTag() {
		return logTag;
	}
	
	/**
	 * These static helpers let code outside the instance run the download, path and
	 * fragment-manager steps directly.
	 */
	public static boolean downloadMessage(MarketingHandler handler, MarketingMessage message) {
		return handler.downloadIfNeeded(message);
	}
	
	public static FileHandles.FileHandle resolveZipFile(MarketingHandler handler, MarketingMessage message) {
		return handler.zipFileFor(message);
	}
	
	public static FileHandles.FileHandle resolveHtmlDir(MarketingHandler handler, MarketingMessage message) {
		return handler.htmlDirFor(message);
	}
	
	public static FragmentManager getFragmentManager(MarketingHandler handler) {
		return handler.fragmentManager;
	}
}

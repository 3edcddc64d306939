/*
 * Browses the device file system and unpacks or packs a simple image archive. The main menu leads
 * to a folder list that showDir builds and goDir navigates, both through the shared currentPath.
 * Choosing a file runs unpack, which fills names, offsets, sizes and data from a count, a
 * per-entry name and size header and a masked payload. showFile then writes each entry under the
 * unpack folder. Select all records the plain-file entries of the current list in selectedPaths
 * and selectedDir, which Pack later hands to pack.packFiles, so Select all must come before Pack.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Team extends MIDlet implements CommandListener {
    /**
     * Builds an archive from the paths gathered by Select all.
     */
    pack packer= new pack();
    /**
     * Used by showFile to write each extracted entry to its file URL.
     */
    j2me writer=new j2me();
	Display display;    
	Form helpForm;
	/**
	 * Set as the select command of both lists, so choosing an item reaches commandAction as an
	 * OK-type command.
	 */
	Command okCommand = new Command("Chọn", Command.OK, 0);
	Command exitCommand = new Command(" Thoát", Command.EXIT, 0);
	Command packCommand = new Command("Pack", Command.SCREEN, 0);
	Command selectCommand = new Command("Select all", Command.SCREEN, 1);
        FileConnection fileConn;
	InputStream inputStream;
        DataInputStream dataIn;
	OutputStream outputStream;
	String listEntry;
	String selectedDir;
	TextBox textBox;
	Thread thread;
	Alert alert;
	List list;
	List dirList;
	List mainList = new List("Image Teamobi", Choice.IMPLICIT);
	Form imageForm;
	/**
	 * Icons by role: 0 to 3 are the menu items, 4 a root, 5 a file, 6 a folder and 7 the parent
	 * entry; a slot stays null if its resource fails to load.
	 */
	Image[] images = new Image[8];
	private String currentPath = "/";
	/**
	 * Label of the parent entry; folder names end in "/", so equality with this label tells it
	 * apart.
	 */
	private final String dotDots = "...";
        String []texts={   "- HD để sử dụng phần mềm bạn hãy tạo trước 2 thư mục \"pack\" và \"unpack\"\n\n"+
                        "+ để giải nén, bạn vào phần mềm, chọn để file bạn muốn giải nén ấn Chọn và cho phép ứng dụng hoạt động (các file có thể giải nén vd: map.av, main.av, effect.av,  v.v), các thư mục ảnh giải nén sẽ được lưu tại thư mục \"unpack\" sau đó bạn có thể sửa tùy thích\n\n"+
                        "+ để nén, bạn dùng phần mềm đến thư mục \"unpack\" chọn Select all => Pack, để ứng dụng hoạt động, các thư mục nén sẽ được lưu tại thư mục \"pack\" giờ bạn đổi tên thành file cũ và nén lại Game\n\nChúc các bạn có được những tác phẩm đẹp nhé\n\nHD Phạm Hải\nPhát triển Đỗ Long\n\nhttp://devsite.example",
                        "Image TeaMobi v1.0, thiết kế và phát triển bởi Đỗ Long"};
	/**
	 * Set by unpack: count is the number of entries, and sizes, offsets and names are parallel
	 * arrays of that length.
	 */
	int  count,nameLength;
	int[] sizes, offsets;
	/**
	 * Number of plain-file entries recorded by Select all, and the length of the array Pack
	 * builds.
	 */
	int selectedCount;
	/**
	 * data holds every unmasked entry back to back; key holds the same bytes as in pack, so
	 * archives packed there unmask here.
	 */
	byte[] data,key = { 'C','H','A','N','G','E',
	                  '_','M','E',
	                  '_','K','E','Y'};
	int keyLength = key.length;
	String[] names, selectedPaths;
	/**
	 * Each icon loads in its own try block, so one failed resource leaves only its slot null and
	 * the menu is still built.
	 */
	public Team() {             
        try {
            images[0] = Image.createImage("/img/open.png");
        }
        catch(Exception ex){
        }
        try {
        	images[1] = Image.createImage("/img/help.png");
        }
        catch (Exception ex) {
		}	
        try {
            images[2] = Image.createImage("/img/about.png");
        }
        catch (Exception ex) {
		}
        try {
            images[3] = Image.createImage("/img/exit.png");
        }
        catch (Exception ex) {
		}
        try {
            images[4] = Image.createImage("/img/disk.png");
        }
        catch (Exception ex) {
		}
        try {
            images[5] = Image.createImage("/img/file.png");
        }
        catch (Exception ex) {
		}
        try {
            images[6] = Image.createImage("/img/folder.png");
        }
        catch (Exception ex) {
		}
        try {
        	images[7] = Image.createImage("/img/back.png");
        }
        catch (Exception ex) {
		}		 
        // Menu order must match the cases in commandAction: 0 opens the browser, 1 help, 2 author,
        // 3 exit.
        mainList.append(" Mở", images[0] );
		mainList.append(" Trợ giúp", images[1]);
 	    mainList.append(" Tác giả", images[2]);
		mainList.append(" Thoát", images[3]);
        mainList.setTicker(new Ticker("Phần mềm giúp nén và giải nén Game TeaMobi"));
		mainList.setSelectCommand(okCommand);
		mainList.setCommandListener(this);
	}
	public void startApp() {
        display = Display.getDisplay(this);
		display.setCurrent(mainList);
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
        /**
         * Dispatches on the screen that raised the command; EXIT is checked first on every screen,
         * and the checks below still run after it.
         */
        public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.EXIT) {
            destroyApp(true);
        }
        if (s == mainList) {
            switch (mainList.getSelectedIndex()) {
            case 0:
                // The property is set only when the optional FileConnection API is present; null
                // shows an info alert instead of browsing.
                String version = System.getProperty("microedition.io.file.FileConnection.version");
                if (version != null) {
                    try {
                        showDir();
                    } catch (SecurityException se) {
                        System.out.println("haha");
                    } catch (Exception e) {
                    }
                } else {
                    StringBuffer sb = new StringBuffer(getAppProperty("MIDlet-Name"));
                    sb.append("\n").append(getAppProperty("MIDlet-Vendor"));
                    sb.append("\nFileConnection API khong duoc ho tro");
                    alert = new Alert(null, sb.toString(), null, AlertType.INFO);
                    alert.setTimeout(500);
                    display.setCurrent(alert);
                }
                break;
            case 1:
                help();
                break;
            case 2:
                author();
                break;
            case 3:
                destroyApp(true);
                break;
            default:
                break;
            }
        } else if (s == helpForm) {
            if (c.getCommandType() == Command.OK) {
                display.setCurrent(mainList);
            }
        } else if (s == dirList) {
            if (c.getCommandType() == Command.OK) {
                list = (List) s;
                listEntry = list.getString(list.getSelectedIndex());
                // Folders, with their trailing "/", and the parent entry navigate; any other name
                // is treated as an archive in the current folder.
                if (listEntry.endsWith("/") || listEntry.equals(dotDots)) {
                    goDir(listEntry);
                } else {
                    try {
                        // unpack fills the entry fields that showFile reads, so the order matters;
                        // an exception from either shows the failure alert.
                        unpack(listEntry);
                        showFile();
                    } catch (Exception ex) {
                        alert = new Alert("Unpack image", "UnPack thất bại", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                    }
                }
            }
            if (c==selectCommand){
               list = (List) s;
               selectedCount = 0;
               selectedDir = "file:///" + currentPath;
               selectedPaths = new String[list.size()-1];
               for (int k = 0; k < list.size() ; k++) {
                    listEntry = list.getString(k); 
                    if (!(listEntry.endsWith("/") || listEntry.equals(dotDots))){
                            selectedPaths[selectedCount] = selectedDir + listEntry;
                            selectedCount++;
                    }
               }
                list.setCommandListener(this);
                display.setCurrent(list);
            }  
            else if (c==packCommand){
                try{
                    // Copies the recorded paths into an array sized by selectedCount before
                    // handing them to packFiles.
                    String[] pack = new String[selectedCount];
                            int t=0;
                        for (int k = 0; k < selectedPaths.length;k++) {
                               if (selectedPaths[k] != null){
                               pack[t] = selectedPaths[k];
                               }
                            t++;
                        }
                    // The folder URL kept at Select all is the exact prefix of every selected
                    // path, since its length is cut from each one.
                    packer.packFiles(pack,selectedDir);
                    showpack();
            }catch(Exception ex){
                alert = new Alert("Pack image", "Pack thất bại", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }
    }
}
	/**
	 * Rebuilds dirList from currentPath: the roots from FileSystemRegistry at "/", otherwise the
	 * folder's listing after a parent entry. The connection is closed before the list is shown. On
	 * failure, closing is still attempted and the current screen is left as it was.
	 */
	void showDir() {
		FileConnection fc = null;
		try{			 
			Enumeration e;
			if ("/".equals(currentPath)) {
				e = FileSystemRegistry.listRoots();
				dirList = new List(currentPath, Choice.IMPLICIT);
			}else{
				fc = (FileConnection) Connector.open("file:///" + currentPath);
				e = fc.list();
				dirList = new List(currentPath, Choice.IMPLICIT);
				dirList.append(dotDots, images[7]);
			}                	 
			while (e.hasMoreElements()) {
			String fileName = (String)e.nextElement();
			// Root names end with ":/" and folder names end with "/", which picks the disk, folder
			// or file icon.
			if (fileName.endsWith(":/")){
				dirList.append(fileName,images[4] );
			}
			else if (fileName.charAt(fileName.length() - 1)=='/'){
				dirList.append(fileName,images[6] );
			}
			else { 
				dirList.append(fileName,images[5] );
			}                	 	
		}
			dirList.setSelectCommand(okCommand);
			dirList.addCommand(exitCommand);
			dirList.addCommand(selectCommand);
			dirList.addCommand(packCommand);
			dirList.setCommandListener(this);
 			if (fc != null) {
                                fc.close();
			}
			display.setCurrent(dirList);
 		}catch (Exception ex){
			try {
				fc.close();
			} catch (Exception e) {
			}
		}
         }
	/**
	 * Example: from "e:/unpack/", "..." finds the slash before the final one at index 2, giving
	 * "e:/". From "e:/" no earlier slash exists, so the path returns to "/".
	 */
	void goDir(String listEntry) {
		// The root list has no parent entry to climb above, and a chosen root becomes the whole
		// path.
		if ("/".equals(currentPath)) {
				if (listEntry.equals(dotDots)) 
                                                return;
			currentPath = listEntry;
		}
		else {
			if (listEntry.equals(dotDots)) {
                            int ind = currentPath.lastIndexOf('/', (currentPath.length() - 2));
                            if (ind != -1) 
                                currentPath = currentPath.substring(0, ind + 1);
                            else 
                                currentPath = "/";
			} 
			else {
				// Listed folder names end in "/", so appending keeps the trailing-slash form.
				currentPath = currentPath + listEntry;
			}
		}
		showDir();
	}	
	/**
	 * Reads one unsigned count byte, then per entry a one-byte name length, the masked name and a
	 * big-endian two-byte size, then the whole payload. Example: sizes 3 and 5 give offsets 0 and
	 * 3 and an 8-byte data array. Each name is unmasked on its own, while the payload is unmasked
	 * as one block, matching packFiles.
	 */
	void unpack(String fileName) throws IOException {
            int offset=0,sumSize=0;
		try{
			fileConn = (FileConnection) Connector.open("file:///" + currentPath + fileName);
                        if (!fileConn.exists()) {
				throw new IOException("Tệp tin không tồn tại");
			}
			dataIn = fileConn.openDataInputStream();
			count = dataIn.readUnsignedByte(); //Đọc số ảnh         	            
			names = new String[count];
			offsets = new int[count];
			sizes = new int[count];
			for (int i = 0; i < count; i++) { 
				nameLength = dataIn.readUnsignedByte(); 
				byte[] nameBytes = new byte[nameLength];
				dataIn.read(nameBytes); 
				applyKey(nameBytes);
				names[i] = new String(nameBytes);
				offsets[i] = offset;
 				sizes[i] = dataIn.readUnsignedShort(); 
				offset += sizes[i];
				sumSize += sizes[i];
			}
			this.data = new byte[sumSize];
			// readFully throws EOFException if the file holds fewer bytes than the sizes sum to.
			dataIn.readFully(this.data);		
			applyKey(this.data);
		}
		finally {
			if (dataIn != null) {
				dataIn.close();
			}
			if (fileConn != null) {
				fileConn.close();
			}
		}
	}
	/**
	 * Copies entry index out of data using its offset and size; an index outside 0 to count-1
	 * returns null.
	 */
	byte[] extractFile(int index) {
		byte[] bytes = null; 
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		for (int i = 0; i < count; i++) {
                        if (i == index) { 
                                output.write(this.data, offsets[i], sizes[i]);
					bytes = output.toByteArray();
			}
		}
                return bytes;
	}
	// XOR with the repeating key
	void applyKey(byte[] bytes) { 
		// XOR undoes itself, so the same call masks and unmasks; the key index restarts at 0 for
		// every array passed in.
		for (int i = 0; i < bytes.length; i++) {
                        bytes[i] ^= key[i % keyLength];
		}
	}	 
	/**
	 * Creates the unpack folder if it is absent, ignoring any failure, then writes each entry
	 * under it. Names that staysInFolder rejects are skipped.
	 */
	void showFile() throws IOException {		
		imageForm = new Form("image");
                try{
                    fileConn=(FileConnection) Connector.open("file:///e:/unpack");
                    if (!fileConn.exists()){
                        fileConn.mkdir();
                    }
                    fileConn.close();
		}catch(Exception ex){} 		
		for(int j = 0; j < count; j++ ) {
			if (!staysInFolder(names[j])) {
				continue;
			}
			writer.writefile("file:///e:/unpack/"+names[j],extractFile(j));
                }

		alert=new Alert("Unpack image","UnPack thành công",null,AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
	}
	/**
	 * Rejects null or empty names, names that start with a slash or backslash, and any segment
	 * equal to "..", splitting on either slash. For example, "img/../x.png" is rejected, while
	 * "a..b.png" is accepted.
	 */
	private boolean staysInFolder(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		char first = name.charAt(0);
		if (first == '/' || first == '\\') {
			return false;
		}
		int start = 0;
		// Running up to i == length makes the last segment get checked as well.
		for (int i = 0; i <= name.length(); i++) {
			if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (name.substring(start, i).equals("..")) {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}
	/**
	 * Shown after packFiles returns without an exception.
	 */
	void showpack(){
		alert=new Alert("Pack image","Pack thành công",null,AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
	}

	/**
	 * The form's Đóng command is of OK type, which commandAction uses to return to mainList.
	 */
	void help(){
		helpForm = new Form("Thông tin");
		helpForm.addCommand(new Command("Đóng", Command.OK, 0)); 
		helpForm.setCommandListener(this);
		helpForm.append(texts[0]);
		display.setCurrent(helpForm);
	}
    
	/**
	 * Shown as an alert that stays until dismissed, with no command of its own.
	 */
	void author(){
		alert = new Alert("Image Teamobi v1.0","Thiết kế và phát triển bởi Đỗ Long\nhttp://devsite.example",null,AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
	}
}

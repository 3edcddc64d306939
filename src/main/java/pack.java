/*
 * Builds one archive from a list of file URLs in the layout that Team.unpack reads: a count byte,
 * then per file a one-byte name length, the masked name and a two-byte size, then every file's
 * bytes masked as one block. Header and content are gathered as chars in StringBuffers and
 * converted to bytes at the end. The result goes to the file "pack" in the pack folder, which is
 * created if absent.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class pack {
    j2me writer=new j2me();
     byte[] key= {'C','H','A','N','G','E',
                  '_','M','E',
                  '_','K','E','Y'};
     FileConnection fileConn;
     int value;

	 void packFiles(String[] selectedFilePaths, String directory) throws IOException {
		StringBuffer header = new StringBuffer();
		StringBuffer content = new StringBuffer();
		header.append((char) selectedFilePaths.length);
			for (int i = 0; i < selectedFilePaths.length; i++) {
                            String name = selectedFilePaths[i].substring(directory.length());
                            header.append((char) name.length()); 
                            byte[] nameBytes = name.getBytes();
                            applyKey(nameBytes);
                            header.append(new String(nameBytes));
                            fileConn = (FileConnection) Connector.open(selectedFilePaths[i]);
                            InputStream fis = fileConn.openInputStream();
                            long size = fileConn.fileSize(); 
                            // The size is stored as its low 16 bits, high byte first, as
                            // readUnsignedShort in Team.unpack expects.
                            int msb = (int) (size & 0xFF00) >> 8;
                            int lsb = (int) (size & 0xFF);
                            header.append((char) msb);
                            header.append((char) lsb);
				while ((value = fis.read()) != -1) {
                                    content.append((char) value);
                                }                            
				if (fis != null) {
					fis.close();
				}
                                if(fileConn != null) {
                                    fileConn.close();
                                }                                   
			}
			byte[] contentBytes = content.toString().getBytes();
			// The content is masked as one block, so the key index runs across file boundaries, as
			// unpack assumes when it unmasks data.
			applyKey(contentBytes);
                        String data=header.toString()+new String(contentBytes);

            try{
				// A failure to create the folder is ignored here.
				fileConn=(FileConnection) Connector.open("file:///e:/pack");
                if (!fileConn.exists()){
			fileConn.mkdir();}
                fileConn.close();
            }catch(Exception e){}          
            writer.writefile("file:///e:/pack/pack",data.getBytes());
	}

	/**
	 * Same repeating XOR as Team.applyKey; applying it twice restores the bytes.
	 */
	void applyKey(byte[] bytes) {
		int length = bytes.length;
		for (int i = 0; i < length; i++)
			bytes[i] ^= key[i % key.length];
	}
}

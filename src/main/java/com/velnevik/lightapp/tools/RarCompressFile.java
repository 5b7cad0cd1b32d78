/*
 * Adapts a junrar Archive to ICompressFile. Entries are enumerated lazily through the archive's
 * own nextFileHeader, with one header read ahead, and extract writes the file for a header to the
 * given stream.
 */
package com.velnevik.lightapp.tools;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;

public class RarCompressFile implements ICompressFile {

    private Archive mRarFile;
    
    /**
     * Any failure while opening the archive becomes UncompressException, so callers see one
     * exception type.
     */
    public RarCompressFile(File rarFile) throws UncompressException {
        try {
            mRarFile = new Archive(rarFile);
        } catch (Exception e) {
            throw new UncompressException(e);
        }
    }
    
    @Override
    public Enumeration<ICompressEntry> getEntries() {
        return new EnumerationCompressEntry(mRarFile.nextFileHeader());
    }

    @Override
    public void extract(ICompressEntry entry, OutputStream output)
            throws UncompressException {
        try {
            // The entry must be a RarCompressEntry from this class's enumeration; any other
            // ICompressEntry type fails the cast, and that failure is wrapped.
            mRarFile.extractFile(((RarCompressEntry)entry).getFileHeader(), output);
        } catch (Exception e) {
            throw new UncompressException(e);
        }
    }
    
    private class EnumerationCompressEntry implements Enumeration<ICompressEntry> {

        private FileHeader nextFileHeader;
        
        public EnumerationCompressEntry(FileHeader nextFileHeader) {
            this.nextFileHeader = nextFileHeader;
        }
        
        @Override
        public boolean hasMoreElements() {
            return nextFileHeader != null;
        }

        @Override
        public ICompressEntry nextElement() {
            // Returns the header read earlier and reads the next one now; a null next header ends
            // the enumeration.
            FileHeader fileHeader = nextFileHeader;
            nextFileHeader = mRarFile.nextFileHeader();
            return new RarCompressEntry(fileHeader);
        }
        
    }
    
}

/*
 * Pulls a target path out of the first 4096 bytes of a shortcut file, trying several byte-pattern
 * cases in order. resolveShortcutTarget returns that path if it exists on disk, and otherwise the
 * shortcut path unchanged; main only prints one sample resolution.
 */
package unlimited.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.util.StringTokenizer;

public class ShortcutResolver{
  public static void main(String[] argv){
    System.out.println(resolveShortcutTarget("C:\\Documents and Settings\\Sample\\NetHood\\c on pc1.example\\target.lnk"));
  }
  
  public static String resolveShortcutTarget(String lnk){
    String target = "";
    try {
      FilterInputStream in = new BufferedInputStream(new FileInputStream(lnk));
      byte[] buf = new byte[4096];
      // A short read leaves the rest of the buffer zero, so the fixed offsets below stay in range.
      in.read(buf);
      in.close();
  // extract the target path
      int start = 0, end = 0;
        
      String contents = new String(buf);
      // Bytes 0x3a 0x5c at 187-188: the path is copied from one byte earlier up to the next zero
      // byte; with no zero byte, end stays 0, the negative length throws and lnk is returned.
      if (buf[187] == 0x3a && buf[188] == 0x5c) {
        start = 187 - 1;
        end = 0;
        for(int pos = start; pos < buf.length; pos++){
          if(buf[pos] == 0){
            end = pos;
            break; 
          }
        }
        target = new String(buf, start, end - start);
      }else
      if (contents.indexOf("\\\\") != contents.lastIndexOf("\\\\")) {
        start = contents.lastIndexOf("\\\\");
        end = 0;
        for(int pos = start; pos < buf.length; pos++){
          if(buf[pos] == 0){
            end = pos;
            break; 
          }
        }
        target = new String(buf, start, end - start);
      }else if (contents.indexOf("\\\\") == contents.lastIndexOf("\\\\")){
        if(contents.indexOf("\\\\") != -1){
          // Exactly one sequence: the three bytes at 101-103 are searched for again from 104, and
          // the zero-terminated text found there is the directory path.
          int pos = contents.indexOf(new String(buf, 101, 3), 104);
          end = 0;
          for(int i = pos; i < buf.length; i++){
            if(buf[i] == 0){
              end = i;
              break; 
            }
          }
          String dir = new String(buf, pos, end - pos);
          
          // Keeps leading components only while they exist on disk: for C:\a\b\x where only C:\a\b
          // is present, dirName becomes C:\a\b\.
          StringTokenizer st = new StringTokenizer(dir, "\\");
          String dirName = st.nextToken() + "\\";
          while(st.hasMoreTokens()){
            String subDirName = st.nextToken();
            if((new File(dirName + subDirName)).exists()){
              dirName += subDirName + "\\";
            }else{
              break; 
            }
            
          }
          // Scans back from the end for the last pair of backslash bytes; pos stays 0 if there is
          // none.
          int lpos = buf.length - 3;
          pos = 0;
          while(lpos >= 0){
            if(buf[lpos] == '\\' && buf[lpos + 1] == '\\'){
              pos = lpos;
              break; 
            }
            lpos--;
          }
          end = 0;
          for(int i = pos; i < buf.length; i++){
            if(buf[i] == 0){
              end = i;
              break; 
            }
          }
          // the file name is the zero-terminated string following that one
          int nameStart = end + 1;
          for(int i = nameStart; i < buf.length; i++){
            if(buf[i] == 0){
              end = i;
              break; 
            }
          }
          String fileName = new String(buf, nameStart, end - nameStart);
          target = dirName + fileName;
        }
        else if(buf[102] == 0x3a && buf[103] == 0x5c){
            int prefixStart = 101;
            start = 0;
            // look for a later occurrence of the drive prefix
            for(int pos = 120; pos < buf.length - 2; pos++){
              if(
                buf[prefixStart] == buf[pos] 
                && buf[prefixStart + 1] == buf[pos + 1] 
                && buf[prefixStart + 2] == buf[pos + 2]
              ){
                start = pos;
                break; 
              }
            }
            end = 0;
            for(int i = start; i < buf.length; i++){
              if(buf[i] == 0){
                end = i;
                break; 
              }
            }
            target = new String(buf, start, end - start);
        }
      }
      
      
      
    } catch (Exception e) {
      e.printStackTrace();
      target = lnk;
    }
    if(target.length() < 4){
      target = lnk; 
    }
    // An empty or under-four-character result, or one not found on disk, falls back to lnk.
    if(!(new File(target)).exists())target = lnk;
    return target;
  }
}

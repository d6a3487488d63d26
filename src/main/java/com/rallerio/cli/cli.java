/*
 * Command-line deploy client that signs a user in and then turns commands into HTTP requests sent
 * through CommandLineParser. Commands come either from the process arguments (one deploy) or from
 * lines typed at a prompt, and the requests go to the load-balancer and app-container endpoints
 * held in a shared Context. For a deploy, DeployCommand parses switches, refreshes the Context's
 * cluster lists, then runs one action such as a static-file package, a cloud-code bundle, an app
 * build, SSL work, a config push or cluster creation. Project files are collected by directory
 * walks, packed into a temporary zip in the working directory and uploaded. For statics and cloud
 * code, a JSON record of each file's relative path and modification time lets later runs send only
 * new, changed or deleted files. The Context carries the app name, credentials, working directory
 * and endpoint lists between calls, so a login must come before any command and the cluster lists
 * must be filled before anything indexes them.
 */
package com.rallerio.cli;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * All members are static; besides the Context passed into each method, the shared state is the
 * stdin reader, the password message table and the switch-value message prefix.
 */
public class cli {
    
    /**
     * Looks one slot past i without moving the caller's index, so every caller that consumes the
     * value must advance its own counter afterwards. For args [-i, shop] and i = 0 it returns
     * shop; for args [-i] it prints the missing-value message and returns null, which callers take
     * as a reason to stop.
     */
    static String getParamValue(String param_name , int i , ArrayList<String> args) {
        i++;
        if(i==args.size()) {
            System.out.println("Expecting parameter value : " + param_name);
            CommandLineParser.PrintLineGap();
            return null;
        }
        return args.get(i);
    }
    
    // traverse a directory and get all files,
    // and add each file to the set
    static void TraverseDirForFTokens(File the_file, ArrayList<FToken> set) {
        
        // list() gives bare names in no defined order, so each child is rebuilt as a File against
        // its parent; unlike TraverseIgnore, this walk keeps hidden folders and every file it
        // meets.
        String[] subnode = the_file.list();
        int len = subnode.length;
        if (len > 0) {
            // traverse child
            for (int i = 0; i < subnode.length; i++) {
                File ufile = new File(the_file, subnode[i]);
                if (ufile.isDirectory()) {
                    TraverseDirForFTokens(ufile, set);
                } else {
                    
                    // Each token keeps the bare file name beside the File: createStaticsZip tests
                    // the name for .js and .css endings and takes the archive key from the File's
                    // absolute path.
                    set.add(new FToken(ufile, subnode[i]));
                    
                }
            }
            
        }
    }
    
    // traverse a directory and get all files,
    // and add each file to the set
    static void TraverseDirForFiles(File the_file , ArrayList<File> set) {
        
        // Same depth-first walk as TraverseDirForFTokens, collecting plain File objects; nothing
        // is filtered here, so any hidden folder or node_modules below the starting folder is
        // included.
        String[] subnode = the_file.list();
        int len = subnode.length;
        if (len > 0) {
            // traverse child
            for (int i = 0; i < subnode.length; i++) {
                File ufile = new File(the_file,subnode[i]);
                if (ufile.isDirectory()) {
                    TraverseDirForFiles(ufile,set);
                } else {
                    
                    set.add(ufile);
                    
                }
            }
            
        }
    }
    
    // traverse a directory and get all files,
    // skipping hidden folders and the folders in the ignore list
    static void TraverseIgnore(File the_file , ArrayList<File> set , ArrayList<String> ignore) {
        
        // Filtering applies only to direct children of the_file: a kept subfolder is handed to
        // TraverseDirForFiles, which applies no filters, so with start folder /w/app and ignore
        // [node_modules], /w/app/node_modules is skipped while /w/app/cloud/node_modules is
        // collected.
        String[] subnode = the_file.list();
        int len = subnode.length;
        int i = 0;
        int ii = 0;
        if (len > 0) {
            // traverse child
            for (i = 0; i < subnode.length; i++) {
                // Any entry whose name contains the cloud-code tracking suffix is dropped, so a
                // per-app record such as shop__rallerio_cloudcode_track__.json never goes into a
                // bundle; the test is a substring match, so the app-name prefix does not matter.
                if(subnode[i].indexOf("__rallerio_cloudcode_track__.json") > -1)
                    continue;
                File ufile = new File(the_file,subnode[i]);
                if (ufile.isDirectory()) {
                    // Only folders whose name starts with a dot are skipped; dot-files at this
                    // level fall to the else branch and are collected.
                    if(subnode[i].charAt(0)=='.')
                        continue;
                    
                    // Linear, case-sensitive scan; ii reaching ignore.size() means the loop ran
                    // out without a break, so the folder name is not on the list.
                    for(ii=0;ii<ignore.size();ii++) {
                        if(ignore.get(ii).equals(subnode[i]))
                            break;
                    }
                    // Directory is not in the ignore list
                    if(ii==ignore.size())
                        TraverseDirForFiles(ufile,set);
                } else {
                    
                    set.add(ufile);
                    
                }
            }
            
        }
    }
    
    /**
     * Streams one file into a new entry named key, reusing the caller's buffer so a whole archive
     * needs one allocation; data must hold at least buffer_size bytes. The entry is left open, and
     * the zip stream closes it at the next putNextEntry or close.
     */
    static void ZipAddFile(File use_file , int buffer_size , byte[] data , String key , ZipOutputStream out) throws Exception{
        
        FileInputStream fi = new FileInputStream(use_file);
        BufferedInputStream origin = new BufferedInputStream(fi, buffer_size);
        ZipEntry entry = new ZipEntry(key);
        
        out.putNextEntry(entry);
        int count;
        while ((count = origin.read(data, 0, buffer_size)) != -1) {
            out.write(data, 0, count);
        }
        // Closing the buffered stream also closes the FileInputStream beneath it.
        origin.close();
    }
    
    /**
     * Builds the bundle in three passes, in this order: every file of each local module folder,
     * then the project files in set, then the generated entries in dd. It returns the path of the
     * finished archive.
     */
    static String ZipIncludePrivateModules(ArrayList<File> local_modules, ArrayList<File> set , String dir , char target_dir_char , ArrayList<DynamicFile> dd , String lmodules_prefix) throws Exception{
        
        // The archive name is fixed and shared with ZipAllFiles; UploadCloudCode rebuilds this
        // same path instead of using the returned value, and two bundles built for the same dir
        // overwrite each other.
        String tfile = dir + "__rallerio_temp_appbin.zip";
        
        
        Path tzip = Paths.get(tfile);
        if (Files.exists(tzip)) {
            Files.delete(tzip);
        }
        
        
        // Native separator, used both to find each module's parent folder and to be swapped for
        // target_dir_char in entry names.
        char fchar = File.separatorChar;
        
        
        FileOutputStream dest = new FileOutputStream(tfile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        
        
        int buffer_size = 4096;
        byte data[] = new byte[buffer_size];
        String key;
        int i = 0;
        File use_file;
        
        
        // Each local module folder is walked in full, with no hidden-folder or node_modules
        // filtering, and its files are filed under lmodules_prefix + node_modules/<module folder
        // name>/.
        for(i=0;i<local_modules.size();i++) {
            ArrayList<File> local_set = new ArrayList<File>();
            TraverseDirForFiles(local_modules.get(i),local_set);
            
            // These steps cut mdir back to the module's parent folder: a trailing separator is
            // stepped over, then the scan stops at the previous separator. For /home/u/libs/mymod,
            // ii lands on the slash before mymod and mdir becomes /home/u/libs, so
            // /home/u/libs/mymod/index.js gets the key cloud/node_modules/mymod/index.js with the
            // prefix cloud/.
            String mdir = local_modules.get(i).getAbsolutePath();
            int ii = mdir.length() -1;
            
            if(mdir.charAt(ii)==fchar)
                ii--;
            
            while(ii>-1) {
                if(mdir.charAt(ii)==fchar) {
                    break;
                }
                ii--;
            }
            // With no separator found, the module is passed over without a message and none of its
            // files are added.
            if(ii!=-1) {
                mdir = mdir.substring(0, ii);
                
                for(ii=0;ii<local_set.size();ii++) {
                    use_file = local_set.get(ii);
                    key = lmodules_prefix + "node_modules" + use_file.getAbsolutePath().substring(mdir.length());
                    
                    // The replace also rewrites the separator inside lmodules_prefix, so callers
                    // can build the prefix with File.separatorChar.
                    key = key.replace(fchar, target_dir_char);
                    
                    
                    ZipAddFile(use_file,buffer_size,data,key, out);
                    
                }
                
            }
            
        }
        
        
        
        
        // Project files are keyed by their path relative to dir, which assumes dir is the absolute
        // prefix of every path in set and ends with a separator; for dir /w/app/ the file
        // /w/app/cloud/main.js becomes cloud/main.js.
        for (i = 0; i < set.size(); i++) {
            use_file = set.get(i);
            
            
            key = use_file.getAbsolutePath().substring( dir.length());
            key = key.replace(fchar, target_dir_char);
            
            ZipAddFile(use_file,buffer_size,data,key,out);
            
        }
        
        
        // Generated files go in last, under their Name exactly as given with no separator
        // conversion, and each payload is written in one piece.
        if(dd!=null && dd.size()>0) {
            for (i = 0; i < dd.size(); i++) {
                DynamicFile the_file =  dd.get(i);
                ZipEntry de = new ZipEntry(the_file.Name);
                out.putNextEntry(de);
                out.write(the_file.payload);
                
            }
        }
        // Closing writes the zip central directory; an archive that is not closed cannot be read
        // back.
        out.close();
        
        return tfile;
    }
    
    
    
    /**
     * Same layout as ZipIncludePrivateModules without the module pass: each file in set is keyed
     * relative to dir, with separators turned into target_dir_char, and then the generated files
     * in dd follow. It writes to the same fixed temporary name and returns that path.
     */
    static String ZipAllFiles(ArrayList<File> set , String dir , char target_dir_char , ArrayList<DynamicFile> dd) throws Exception {
        
        String tfile = dir + "__rallerio_temp_appbin.zip";
        
        
        Path tzip = Paths.get(tfile);
        if (Files.exists(tzip)) {
            Files.delete(tzip);
        }
        
        
        char fchar = File.separatorChar;
        
        
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(tfile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        
        
        int buffer_size = 4096;
        byte data[] = new byte[buffer_size];
        String key;
        int i = 0;
        File use_file;
        
        
        for (i = 0; i < set.size(); i++) {
            use_file = set.get(i);
            
            
            key = use_file.getAbsolutePath().substring( dir.length());
            key = key.replace(fchar, target_dir_char);
            
            FileInputStream fi = new FileInputStream(use_file);
            origin = new BufferedInputStream(fi, buffer_size);
            ZipEntry entry = new ZipEntry(key);
            
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, buffer_size)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            
        }
        
        if(dd!=null && dd.size()>0) {
            for (i = 0; i < dd.size(); i++) {
                DynamicFile the_file =  dd.get(i);
                ZipEntry de = new ZipEntry(the_file.Name);
                out.putNextEntry(de);
                out.write(the_file.payload);
                
            }
        }
        out.close();
        
        return tfile;
    }
    
    /**
     * Overload for bundles with no generated entries.
     */
    static String ZipAllFiles(ArrayList<File> set , String dir , char target_dir_char) throws Exception {
        return ZipAllFiles(set, dir, target_dir_char , null);
    }
    
    /**
     * Case-insensitive exact match against the relative key built in createStaticsZip, which keeps
     * native separators. A -ms value must therefore be written as that relative path, for example
     * js\lib.js on Windows or js/lib.js elsewhere, and a bare file name matches only a file in the
     * root.
     */
    static boolean SkipMinify(ArrayList<String> set , String key)  {
        for(int i = 0 ; i < set.size();i++) {
            if(set.get(i).equalsIgnoreCase(key))
                return true;
        }
        return false;
    }
    
    /**
     * Sends one JSON config file to the given endpoint with the query
     * cconfig?cname=<app>&<uri_alias>=<file_name>; for uri_alias asset, file asset.json and app
     * shop that is cconfig?cname=shop&asset=asset.json. A missing file or a failed upload is
     * printed and ends the call without an exception.
     */
    static void upload_util_file(Context use_context,String alias,String endpoint ,  String file_name , String uri_alias , String directory) {
        String url = "cconfig?cname=" + use_context.app_name ;
        
        System.out.println("Upload " + alias + " file request with file: " + file_name );
        CommandLineParser.PrintLineGap();
        
        
        url = url + "&"+ uri_alias + "=" + file_name ;
        
        
        
        
        
        String result=null;
        
        
        // The file is looked up directly under directory, so file_name is taken as relative to the
        // working directory.
        String tfile = directory +  file_name;
        Path pzip = Paths.get(tfile);
        
        
        if (!Files.exists(pzip)) {
            System.out.println("File was not found in current working directory: " + file_name);
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        try {
            result = CommandLineParser.UploadFile(use_context,url, tfile,endpoint);
        } catch (Exception e) {
            System.out.println("Failed while uploading " + alias + " file with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            return;
        }
        System.out.println("Build result: " + result);
        CommandLineParser.PrintLineGap();
    }
    
    /**
     * Uploads at most one file per call, picked by the first non-null name in the order asset,
     * config, env. Asset and config files go to the first load balancer and the env file to the
     * first app container, so both lists must be non-empty before this runs.
     */
    static void AssetsBuild(String directory , Context use_context ,String asset_file_name,String config_file_name, String env_file_name) {
        
        if(asset_file_name != null) {
            upload_util_file(use_context,"asset.json", use_context.lb_cluster.get(0), asset_file_name, "asset" ,directory);
        }
        else if(config_file_name != null) {
            upload_util_file(use_context,"dns.json", use_context.lb_cluster.get(0), config_file_name, "config" , directory);
        }
        else if(env_file_name != null ) {
            upload_util_file(use_context,"env.json", use_context.app_cluster.get(0), env_file_name, "env" , directory);
        }
    }
    
    
    /**
     * Builds an incremental package of the files under directory, optionally minifying .js and
     * .css, uploads it to the first load balancer and then rewrites the per-app tracking record.
     * When an asset file is named, it is pushed on its own afterwards.
     */
    static void createStaticsZip(String directory, boolean minify , Context use_context,String asset_file_name , String config_file_name , ArrayList<String> minify_skip , boolean rebuild) throws Exception {
        
        
        ArrayList<FToken> tzip = new ArrayList<FToken>();
        File base = new File(directory);
        
        
        // The statics package uses its own temporary name, distinct from the archive that the
        // cloud-code and app bundles share.
        String tfile = directory + "__rallerio_temp_package.zip";
        // The tracking record lives in the root of directory and is prefixed with the app name, so
        // one folder can feed several apps without their records clashing.
        String ncs_track = directory +  use_context.app_name + "__rallerio_statics_track__.set";
        
        
        Path pzip = Paths.get(tfile);
        if (Files.exists(pzip)) {
            Files.delete(pzip);
        }
        
        
        // The old temporary package is deleted before this walk, because the walk would otherwise
        // pick it up and pack it into the new one. The tracking record is still listed here and is
        // dropped later by name.
        TraverseDirForFTokens(base, tzip);
        Path upath = Paths.get(ncs_track);
        
        // A rebuild discards the record, so every file counts as new and is sent again.
        if(rebuild) {
            if (Files.exists(upath)) {
                Files.delete(upath);
            }
        }
        
        
        ArrayList<FileMTrack> mtrack = new ArrayList<FileMTrack>();
        
        
        // The record is a JSON object mapping each relative path to its lastModified time in
        // milliseconds, stored as a decimal string; entries whose value is not a string are
        // ignored.
        if(Files.exists(upath)) {
            String file_dump_str = CommandLineParser.ReadFileAsString(upath);
            
            try {
                JSONParser parser = new JSONParser();
                JSONObject o = (JSONObject)parser.parse(file_dump_str);
                String _fname;
                Object ivalue;
                
                Iterator iter = o.entrySet().iterator();
                
                while(iter.hasNext()){
                    Map.Entry entry = (Map.Entry)iter.next();
                    
                    _fname = (String)entry.getKey();
                    ivalue = entry.getValue();
                    
                    if(ivalue instanceof String) {
                        mtrack.add(new FileMTrack(_fname,Long.parseLong((String) ivalue)));
                    }
                }
            } catch (Exception e) {
                // A parse failure is reported and the run goes on; entries read before the failure
                // stay in mtrack, and with an empty mtrack every file is packed.
                System.out.println("Error file parsing __rallerio_statics_track__ - Non trivial - Continuing");
            }
            
        }
        
        
        
        
        
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(tfile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        int i = 0;
        int total_written = 0;
        // mset becomes the next record. It collects unchanged files carried over from the old
        // record plus every file packed in this run, so a file deleted locally drops out of it.
        JSONObject mset = new JSONObject();
        boolean modis = false;
        
        FToken k;
        String file_key;
        String charset = "UTF-8";
        
        int ii = 0;
        
        
        try {
            
            
            int buffer_size = 4096;
            byte data[] = new byte[buffer_size];
            
            
            for (i = 0; i < tzip.size(); i++) {
                k = tzip.get(i);
                modis = false;
                
                // The key is the path relative to directory with native separators kept; it names
                // both the zip entry and the record entry, for example css/site.css for
                // /w/app/css/site.css when directory is /w/app/.
                file_key = k.finfo.getAbsolutePath().substring( directory.length());
                // The tracking record itself is never packed.
                if(file_key.indexOf("__rallerio_statics_track__.set")>-1) {
                    continue;
                }
                
                
                
                
                // Looks up the file's previous record by exact key, and an equal modification time
                // copies that entry into mset. For a record css/site.css = 5000 and a file still
                // stamped 5000, the file is skipped; a stamp of 6000 falls through and the file is
                // repacked.
                for(ii=0;ii<mtrack.size();ii++) {
                    FileMTrack m=  mtrack.get(ii);
                    
                    if(!m.Name.equals(file_key))
                        continue;
                    
                    
                    if(k.finfo.lastModified()==m.last_modified) {
                        modis = true;
                        // mark file as processed
                        
                        mset.put(m.Name, Long.toString(m.last_modified));
                    }
                    break;
                }
                
                
                // modis only turns true just before a break, so this test amounts to modis alone:
                // an unchanged file is left out of the package.
                if(ii!=mtrack.size() && modis == true) {
                    // file was not modified - skip it
                    continue;
                }
                // Counts every entry added to the package, asset and config files included; zero
                // means nothing is uploaded.
                total_written++;
                
                
                // The asset and config files are packed but never recorded, so they are never seen
                // as unchanged and go out on every run; the comparison matches only when the name
                // was given as the same relative path as file_key.
                if(!file_key.equals(asset_file_name) && !file_key.equals(config_file_name)) {
                    
                    System.out.println("Adding file to package: " + file_key);
                    
                    mset.put(file_key, Long.toString(k.finfo.lastModified()));
                }
                
                
                if (minify) {
                    // Only plain .js files are minified: .min.js names and files on the -ms list
                    // fall through to the raw copy. The suffix test is case-sensitive, so APP.JS
                    // is copied as is.
                    if (k.Name.endsWith(".js") && !k.Name.endsWith(".min.js") && SkipMinify(minify_skip, file_key) == false) {
                        
                        InputStreamReader in;
                        
                        in = new InputStreamReader(new FileInputStream(k.finfo), charset);
                        
                        // Compressor options: -1 means no forced line breaks, munge shortens local
                        // names, and semicolons are not all kept. The false passed to compress
                        // below is the verbose flag.
                        int linebreakpos = -1;
                        boolean munge = true;
                        boolean preserveAllSemiColons = false;
                        boolean disableOptimizations = false;
                        // Copied into a final local so the anonymous ErrorReporter can name the
                        // file in its messages.
                        final String localFilename = k.Name;
                        
                        System.out.println("Compressing .js file: " + k.Name);
                        
                        try {
                            // Parsing happens inside this constructor and reports through the
                            // ErrorReporter, whose warnings and errors go to stderr. The
                            // EvaluatorException returned by runtimeError is thrown by the parser;
                            // being unchecked, it passes over the IOException handler below and
                            // reaches the outer catch, which stops the whole package.
                            JavaScriptCompressor compressor = new JavaScriptCompressor(in, new ErrorReporter() {
                                @Override
                                public void warning(final String message, final String sourceName, final int line,
                                                    final String lineSource, final int lineOffset) {
                                    System.err.println("\n[WARNING] in " + localFilename);
                                    if (line < 0) {
                                        System.err.println("  " + message);
                                    } else {
                                        System.err.println("  " + line + ':' + lineOffset + ':' + message);
                                    }
                                }
                                
                                @Override
                                public void error(final String message, final String sourceName, final int line,
                                                  final String lineSource, final int lineOffset) {
                                    System.err.println("[ERROR] in " + localFilename);
                                    if (line < 0) {
                                        System.err.println("  " + message);
                                    } else {
                                        System.err.println("  " + line + ':' + lineOffset + ':' + message);
                                    }
                                }
                                
                                @Override
                                public EvaluatorException runtimeError(final String message, final String sourceName,
                                                                       final int line, final String lineSource, final int lineOffset) {
                                    error(message, sourceName, line, lineSource, lineOffset);
                                    return new EvaluatorException(message);
                                }
                            });
                            
                            // The constructor has already read the source, so the reader can be
                            // closed now; nulling it keeps the catch block from closing it a
                            // second time.
                            in.close();
                            in = null;
                            
                            // The compressed text is gathered in memory and written as one entry
                            // under the original key, so the file keeps its name in the package.
                            ByteArrayOutputStream cdest = new ByteArrayOutputStream();
                            OutputStreamWriter cout = new OutputStreamWriter(cdest, charset);
                            
                            compressor.compress(cout, linebreakpos, munge, false, preserveAllSemiColons, disableOptimizations);
                            cout.flush();
                            
                            ZipEntry entry = new ZipEntry(file_key);
                            
                            out.putNextEntry(entry);
                            
                            byte wdata[] = cdest.toByteArray();
                            out.write(wdata, 0, wdata.length);
                            cout.close();
                            cout = null;
                            
                        } catch (final IOException e) {
                            // A read or write failure during minification ends the method without
                            // uploading anything and without touching the tracking record.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (final IOException e1) {
                                }
                            }
                            CommandLineParser.PrintLineGap();
                            System.out.println("Errors encountered while compressing .js file: " + k.Name);
                            CommandLineParser.PrintLineGap();
                            return;
                        }
                        
                        
                        // Skips the raw copy at the bottom of the loop, which would add a second
                        // entry with the same key; ZipOutputStream rejects a duplicate entry name.
                        continue;
                        
                    }
                    else if (k.Name.endsWith(".css") && !k.Name.endsWith(".min.css") && SkipMinify(minify_skip, file_key) == false) {
                        // Same rule for stylesheets: plain .css files are compressed unless the
                        // name ends in .min.css or the key is on the skip list.
                        InputStreamReader in;
                        
                        System.out.println("Compressing .css file: " + k.Name);
                        in = new InputStreamReader(new FileInputStream(k.finfo), charset);
                        
                        try {
                            // CssCompressor reads all of its input in the constructor, which is
                            // why the reader can be closed before compress runs.
                            CssCompressor cmp = new CssCompressor(in);
                            in.close();
                            in = null;
                            
                            int linebreakpos = -1;
                            
                            ByteArrayOutputStream cdest = new ByteArrayOutputStream();
                            OutputStreamWriter cout = new OutputStreamWriter(cdest, charset);
                            
                            cmp.compress(cout, linebreakpos);
                            cout.flush();
                            
                            ZipEntry entry = new ZipEntry(file_key);
                            
                            out.putNextEntry(entry);
                            
                            byte wdata[] = cdest.toByteArray();
                            out.write(wdata, 0, wdata.length);
                            cout.close();
                            cout = null;
                            
                        } catch (final IOException e) {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (final IOException e1) {
                                }
                            }
                            CommandLineParser.PrintLineGap();
                            System.out.println("Errors encountered while compressing .css file: " + k.Name);
                            CommandLineParser.PrintLineGap();
                            return;
                        }
                        
                        continue;
                    }
                }
                
                // Raw copy for every file that was not minified; closing origin already closes fi,
                // so the second close has no further effect.
                FileInputStream fi = new FileInputStream(k.finfo);
                origin = new BufferedInputStream(fi, buffer_size);
                ZipEntry entry = new ZipEntry(file_key);
                
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, buffer_size)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                fi.close();
            }
            
            
            
        } catch (Exception e) {
            // Any other failure, a compressor syntax error included, closes the streams and
            // returns. The tracking record is left as it was, so the next run tries the same files
            // again.
            out.close();
            dest.close();
            System.out.println("Failed while creating statics package with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            return;
        }
        out.close();
        dest.close();
        
        
        
        // Nothing new or changed: no upload happens and the record is not rewritten.
        if(total_written==0) {
            System.out.println("Nothing to update no files or all files are the latest. If you have modified files, delete the __rallerio_statics_track__.set file in your root folder and try again.");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        
        // The query gets r=1 only for a rebuild, the same case in which the record was deleted
        // above.
        String uri = "staticspush?pkgt=zip" ;
        
        uri += "&cname=" + use_context.app_name;
        if(rebuild)
            uri += "&r=1";
        
        
        
        System.out.println("Uploading files package");
        CommandLineParser.PrintLineGap();
        String result = null;
        
        try {
            // The package goes to the first load balancer, and the temporary file is deleted
            // whether the upload succeeds or fails.
            result = CommandLineParser.UploadFile(use_context,uri,tfile,use_context.lb_cluster.get(0));
        } catch (Exception e) {
            System.out.println("Failed while uploading package with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            Files.delete(Paths.get(tfile));
            return;
        }
        Files.delete(Paths.get(tfile));
        
        // The record is written only after a successful upload, so a failed upload keeps the old
        // record and the next run resends the same files. The file is overwritten in full.
        String raw = mset.toJSONString();
        FileOutputStream nc_track = new FileOutputStream(ncs_track);
        byte[] buffer = raw.getBytes(charset);
        nc_track.write(buffer, 0, buffer.length);
        nc_track.flush();
        nc_track.close();
        
        
        System.out.println("Build result: " + result);
        CommandLineParser.PrintLineGap();
        
        
        // A named asset file is also pushed through the same cconfig request that upload_util_file
        // builds, here without an existence check. A failure at this point comes after the record
        // was already saved.
        if(asset_file_name != null) {
            // upload asset json file to the load balancer
            tfile = directory + asset_file_name;
            
            System.out.println("Pushing asset.json to load balancer");
            uri = "cconfig?cname=" + use_context.app_name + "&asset=" + asset_file_name;
            try {
                result = CommandLineParser.UploadFile(use_context,uri,tfile,use_context.lb_cluster.get(0));
            } catch (Exception e) {
                System.out.println("Failed while uploading asset.json file with error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            System.out.println("Build result: " + result);
            CommandLineParser.PrintLineGap();
            
        }
    }
    
    // executes a command at a specific working directory
    static String ExecuteCommand(String[] command,String working_dir) throws Exception {
        // A null environment makes the child process inherit this process's environment variables.
        String[] envs = null;
        Process p = Runtime.getRuntime().exec(command, envs, new File(working_dir));
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = "";
        StringBuilder sb = new StringBuilder(1024);
        
        // Only standard output is read, line by line, with each line ending in \n in the result;
        // standard error is not read, and the exit code from waitFor is not checked.
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        p.waitFor();
        return sb.toString();
    }
    
    
    
    // copy a file from source to destination
    static void CopyFile(String source , String destination) throws Exception {
        File file = new File(destination);
        boolean isSuccess = file.createNewFile(); // this will not create a new
        // file if
        // it already exist.
        
        FileOutputStream out = new FileOutputStream(destination);
        FileInputStream in = new FileInputStream(source);
        byte[] buffer = new byte[4096];
        
        int count = 0;
        
        
        // read returns -1 at end of file, which ends the loop, and each chunk of up to 4096 bytes
        // is written as read. The output stream truncates an existing destination, so the result
        // matches source whether or not createNewFile made the file.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        
        out.flush();
        
        out.close();
        out = null;
        
        
        
        
        in.close();
        in = null;
    }
    
    // Asks the load balancer to refresh routing rules for the specified app
    static void update_lb_config(Context use_context, boolean with_domains) {
        
        // With domains the query becomes lbinstupdate?cname=<app>&d=1, otherwise it has no d
        // parameter.
        String domains = "";
        if(with_domains) {
            domains = "&d=1";
            System.out.println("Configuring load balancer to use new domains");
            CommandLineParser.PrintLineGap();
        } else {
            System.out.println("Configuring load balancer to point to new app instances");
            CommandLineParser.PrintLineGap();
        }
        
        String e;
        int i = 0;
        // Up to five attempts back to back with no pause; after the fifth failure the method
        // returns quietly, and no exception ever reaches the caller.
        while(i<5) {
            try {
                e = CommandLineParser.ExecGet(use_context,"lbinstupdate?cname=" + use_context.app_name + domains,use_context.lb_cluster.get(0));
                System.out.println("Result: " + e);
                CommandLineParser.PrintLineGap();
                break;
            } catch (Exception exp) {
                System.out.println("Failed configuring load balancer with error: " + exp.getMessage());
                System.out.println("Giving it another shot");
                CommandLineParser.PrintLineGap();
                i++;
            }
        }
        
    }
    
    /**
     * Fills modules_write with a name-to-version pair for each package folder directly under
     * base_directory, read from that folder's package.json. Dot folders such as .bin are skipped.
     * A folder without its own package.json, such as an npm scope folder whose packages sit one
     * level deeper, is reported and left out. A later package with the same name overwrites the
     * earlier one.
     */
    static void GetNpmModules(JSONObject modules_write , String base_directory) {
        
        
        File the_file = new File(base_directory);
        
        String[] subnode = the_file.list();
        
        int i = 0;
        
        File ufile;
        char fchar = File.separatorChar;
        
        
        for (i = 0; i < subnode.length; i++) {
            
            if(subnode[i].charAt(0)=='.')
                continue;
            
            ufile = new File(the_file,subnode[i]);
            if(ufile.isDirectory()) {
                
                String file_path =  ufile.getAbsolutePath();
                if(file_path.charAt(file_path.length()-1)!=fchar)
                    file_path += fchar;
                file_path += "package.json";
                
                
                // check if there is a package.json file for each module - If there is, we continue otherwise we print and ignore
                if(!Files.exists(Paths.get(file_path))) {
                    System.out.println("Cannot find the package.json file for module: " + subnode[i]);
                } else {
                    
                    
                    String pj_data = CommandLineParser.ReadFileAsString(file_path);
                    JSONParser pj_parse;
                    JSONObject po;
                    
                    
                    try {
                        pj_parse = new JSONParser();
                        po = (JSONObject)pj_parse.parse(pj_data);
                        
                        
                        // A package.json without name or version makes get return null and
                        // toString throw; the catch reports it as unparseable and the loop moves
                        // on.
                        String module_name = po.get("name").toString();
                        String module_version = po.get("version").toString();
                        
                        
                        modules_write.put(module_name, module_version);
                        
                    } catch (Exception e) {
                        System.out.println("Cannot parse the package.json file for module: " + subnode[i]);
                    }
                    
                }
            }
            
            
            
            
            
        }
        
    }
    
    /**
     * Bundles the cloud folder, and with include_statics the public folder, into the shared
     * temporary zip and pushes it to every app container. In incremental mode it sends only files
     * that are new or changed since the per-app tracking record and lists deleted ones in a
     * generated entry; with replace_folder it sends everything. The record is rewritten only after
     * every container accepts the bundle.
     */
    static void UploadCloudCode(Context use_context,String dir , boolean include_statics , String cloud_code_modules,boolean replace_folder) throws IOException{
        
        // The cloud folder must exist under dir, which ends with a separator, as in /w/app/cloud.
        String code_file = dir + "cloud";
        if(!Files.exists(Paths.get(code_file))) {
            System.out.println("Cannot find the cloud folder in the current working directory: " + dir);
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        // _directory is the base for record keys, which makes them relative to the cloud folder,
        // while archive keys are relative to dir.
        String _directory = code_file + File.separatorChar;
        
        
        // The record sits inside the cloud folder and is named per app; TraverseIgnore skips it by
        // name, so it never ships.
        String ncs_track = _directory +  use_context.app_name + "__rallerio_cloudcode_track__.json";
        
        
        
        Path upath = Paths.get(ncs_track);
        
        
        int i, ii;
        
        ArrayList<FileMTrack> mtrack = new ArrayList<FileMTrack>();
        // Same record format as the statics record: relative path mapped to lastModified as a
        // decimal string, with non-string values ignored and a parse failure reported but not
        // fatal.
        if(Files.exists(upath)) {
            
            
            String file_dump_str= CommandLineParser.ReadFileAsString(upath);
            
            try {
                
                
                JSONParser parser = new JSONParser();
                JSONObject o = (JSONObject)parser.parse(file_dump_str);
                String _fname;
                Object ivalue;
                
                Iterator iter = o.entrySet().iterator();
                
                while(iter.hasNext()){
                    Map.Entry entry = (Map.Entry)iter.next();
                    
                    _fname = (String)entry.getKey();
                    ivalue = entry.getValue();
                    
                    if(ivalue instanceof String) {
                        mtrack.add(new FileMTrack(_fname,Long.parseLong((String) ivalue)));
                    }
                    
                    
                }
                
            } catch (Exception e) {
                System.out.println("Error file parsing tracking file - Non trivial - Continuing");
            }
            
        }
        
        
        
        
        // The module mode defaults to server. --mpackagejson sets local and --dstatics sets any
        // given text, and every value other than server takes the local-module branch below.
        if(cloud_code_modules==null)
            cloud_code_modules = "server";
        
        ArrayList<File> private_modules = new ArrayList<File>();
        if(!cloud_code_modules.equals("server")) {
            
            
            char fchar = File.separatorChar;
            String pjson_file_path = code_file + fchar + "package.json";
            
            // check the cloud folder package.json for local modules
            Path _upath = Paths.get(pjson_file_path);
            // In local mode, file: dependencies in cloud/package.json are resolved into
            // private_modules, and a module that cannot be found aborts the upload. Without a
            // package.json the bundle goes out with no local modules.
            if(Files.exists(_upath) && !ParsePrivateModules(_upath, private_modules, code_file + fchar)) {
                return;
            }
            
            
        }
        else if(cloud_code_modules.equals("server")) {
            
            char fchar = File.separatorChar;
            String pjson_file_path = code_file + fchar + "package.json";
            
            // In server mode node_modules is never shipped, since TraverseIgnore drops it; its
            // installed packages are listed as dependencies in a generated package.json instead.
            code_file += fchar + "node_modules";
            
            
            
            if(Files.exists(Paths.get(code_file))) {
                // This means there is a node_modules folder in the cloud folder
                JSONObject dependencies = new JSONObject();
                
                
                
                GetNpmModules(dependencies,code_file);
                
                System.out.println("Generating package.json file");
                
                // The generated file names the app, main.js as entry point, and the discovered
                // name-to-version map.
                JSONObject package_json = new JSONObject();
                
                package_json.put("name", use_context.app_name);
                package_json.put("description", "Parse Server cloud code modules");
                package_json.put("main", "main.js");
                package_json.put("dependencies", dependencies);
                
                String file_content = package_json.toJSONString();
                
                CommandLineParser.PrintLineGap();
                System.out.println(file_content);
                
                
                
                
                
                
                Path pj = Paths.get(pjson_file_path);
                
                
                
                CommandLineParser.PrintLineGap();
                
                // The file is rewritten only when it is absent or different. Leaving an identical
                // file alone keeps its modification time, so the tracker does not count
                // package.json as changed on every run.
                if(!Files.exists(pj) || !CommandLineParser.ReadFileAsString(pj).equals(file_content)) {
                    if(Files.exists(pj)) {
                        Files.delete(pj);
                    }
                    
                    
                    try {
                        FileOutputStream package_json_out = new FileOutputStream(pjson_file_path);
                        byte[] buffer = file_content.getBytes("UTF-8");
                        package_json_out.write(buffer, 0, buffer.length);
                        package_json_out.flush();
                        package_json_out.close();
                    } catch (Exception e) {
                        // A write failure is only printed; the upload goes on with whatever
                        // package.json is on disk.
                        System.out.println("Failed to create package.json with error: " + e.getMessage());
                    }
                    
                    
                    
                }
                
                
                
                
                
                
            }
            
            
            
            
        }
        
        
        
        
        
        File the_file = new File(dir);
        
        
        ArrayList<File> set = new ArrayList<File>();
        ArrayList<String> ignore_set = new ArrayList<String>();
        ignore_set.add("node_modules");
        
        
        
        // Only the cloud folder and, with include_statics, the public folder directly under dir
        // are scanned; loose files in dir and other folders are not part of a cloud-code bundle.
        String[] subnode = the_file.list();
        
        
        int len = subnode.length;
        if (len > 0) {
            // traverse child
            for (i = 0; i < subnode.length; i++) {
                File ufile = new File(the_file, subnode[i]);
                if (ufile.isDirectory()) {
                    if((subnode[i].equals("public") && include_statics)) {
                        TraverseIgnore(ufile, set, ignore_set);
                    } else if(subnode[i].equals("cloud")) {
                        TraverseIgnore(ufile, set, ignore_set);
                    }
                    
                }
            }
            
        }
        
        
        
        
        
        // An empty set ends the run before the record or any archive is touched.
        if(set.size()==0) {
            System.out.println("Nothing to do. No files found");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        
        
        
        File f;
        
        
        
        
        
        // dd holds generated entries, here at most the deletion list, which are written into the
        // zip after the real files.
        ArrayList<DynamicFile> dd;
        dd = new ArrayList<DynamicFile>();
        
        
        
        
        // mset becomes the new record; in every mode it ends with one entry per file found in the
        // scanned folders.
        JSONObject mset = new JSONObject();
        
        
        
        
        
        String file_key;
        boolean file_modified = false;
        
        // compile changes
        if(!replace_folder) {
            
            
            // With a previous record, each file is matched by key: unchanged files are removed
            // from set, modified and new files stay, and every record entry that is seen gets
            // flagged so that the leftovers can be read as deletions.
            if(mtrack.size()>0) {
                
                JSONArray deleted_files = new JSONArray();
                
                
                ArrayList<String> file_keys = new ArrayList<String>(set.size());
                
                
                
                for(i=0;i<set.size();i++) {
                    
                    
                    // Track keys are relative to the cloud folder (_directory), but archive keys
                    // are relative to dir. For dir "/w/app/", the file "/w/app/cloud/main.js" is
                    // tracked as "main.js" and zipped as "cloud/main.js"; "/w/app/public/a.css" is
                    // tracked as "../public/a.css".
                    file_key = Paths.get(_directory).relativize(set.get(i).toPath()).toString();
                    file_modified = false;
                    
                    // check if the current file key is in the previous set
                    for(ii=0;ii<mtrack.size();ii++) {
                        FileMTrack m=  mtrack.get(ii);
                        
                        
                        if(!m.Name.equals(file_key))
                            continue;
                        
                        
                        // Flags the record as still present on disk; records never flagged by the
                        // end of the loop are the deleted files.
                        m.exists = true;
                        
                        if(set.get(i).lastModified()==m.last_modified) {
                            
                            mset.put(m.Name, Long.toString(m.last_modified));
                            
                        }
                        else {
                            
                            file_modified = true;
                            
                            
                            System.out.println("Upload modified file: " + m.Name);
                            
                            mset.put(file_key, Long.toString(set.get(i).lastModified()));
                        }
                        break;
                    }
                    
                    
                    // if its a new file add it
                    if(ii==mtrack.size()) {
                        // ii equals mtrack.size() only when no record has this key, so the file is
                        // new; it stays in set and is recorded.
                        System.out.println("Upload new file: " + file_key);
                        mset.put(file_key, Long.toString(set.get(i).lastModified()));
                        
                        
                        
                        
                    }
                    else {
                        // If there was a file which was modified, we add it to this set
                        if(file_modified) {
                            file_keys.add(file_key);
                            
                            
                        }
                        else {
                            
                            // dump the file since it was not modified
                            
                            set.remove(i);
                            // Removing shifts the following files down by one, so i steps back to
                            // visit the file that now sits at this index.
                            i--;
                            
                        }
                        
                        
                    }
                    
                    
                }// end collating modified file list
                
                
                for(i=0;i<mtrack.size();i++) {
                    FileMTrack m=  mtrack.get(i);
                    
                    
                    if(!m.exists) {
                        
                        // We add this directive to the dynamic list
                        
                        System.out.println("Delete file from server: " + m.Name);
                        
                        
                        // Deletion keys are sent with forward slashes on every platform, the
                        // separator used for the archive entries.
                        if(File.separatorChar!='/')
                            m.Name = m.Name.replace(File.separatorChar, '/');
                        
                        deleted_files.add(m.Name);
                    }
                }//end collating deleted file list
                
                
                
                
                // dump the dynamic list
                if(deleted_files.size()>0) {
                    
                    // The deletion list travels inside the bundle as a JSON array entry under a
                    // fixed name, such as ["old.js","lib/util.js"]; this is why a bundle can carry
                    // deletions with no files to upload.
                    DynamicFile _d = new DynamicFile();
                    _d.Name = "__rallerio_cloudcode_deleted__.json";
                    
                    _d.payload = deleted_files.toJSONString().getBytes("utf-8");
                    dd.add(_d);
                    
                }
                
                
                
                
            }
            else {
                
                // No usable record, as on a first run or after an unreadable one: every file is
                // uploaded and recorded.
                for(i = 0;i<set.size();i++) {
                    f = set.get(i);
                    
                    
                    file_key = Paths.get(_directory).relativize(f.toPath()).toString();
                    mset.put(file_key, Long.toString(f.lastModified()));
                    
                }
                
                
                
            }
            
            
            
            
            
            
        }
        else {
            
            // Replace mode ignores the old record: every file goes out with rp=1 and the record is
            // rebuilt from scratch.
            for(i = 0;i<set.size();i++) {
                f = set.get(i);
                
                
                file_key = Paths.get(_directory).relativize(f.toPath()).toString();
                
                mset.put(file_key, Long.toString(f.lastModified()));
                
            }
            
            
        }
        
        
        
        
        
        
        // No changed files and no deletions: nothing is uploaded and the record is kept.
        if(dd.size()==0&&set.size()==0) {
            System.out.println("All files are up to date. If this is incorrect, delete the file \"__rallerio_cloudcode_track__.json\" from your cloud folder and redeploy");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        
        
        // Compile the modified and new file .zip
        if(private_modules.size()>0) {
            try {
                // Local modules are packed under cloud/node_modules/<module>/, and the separator
                // in the prefix becomes / along with the rest of each key. The returned path is
                // not kept; tfile below rebuilds the same fixed name.
                ZipIncludePrivateModules(private_modules, set, dir, '/', dd, "cloud" + File.separatorChar);
            } catch (Exception el) {
                System.out.println("Error creating Cloud Code bundle with error: " + el.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
        }
        else {
            
            try {
                ZipAllFiles(set, dir, '/',dd);
            } catch (Exception e) {
                System.out.println("Error creating Cloud Code bundle with error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            
            
        }
        
        
        
        CommandLineParser.PrintLineGap();
        System.out.println("Uploading Cloud Code bundle");
        CommandLineParser.PrintLineGap();
        
        
        // push to app cluster
        String err=null;
        // Matches the fixed name that both zip helpers write in dir.
        String tfile = dir + "__rallerio_temp_appbin.zip";
        
        
        String Result;
        // rp=1 goes with replace_folder, rp=0 with an incremental bundle.
        String rp = "&rp=0";
        
        
        
        if(replace_folder) {
            rp = "&rp=1";
        }
        
        
        int max_retries = 3;
        
        for(i=0;i<use_context.app_cluster.size();i++) {
            
            // Each container gets up to three attempts; err is cleared on success, so it only ever
            // holds the latest failure.
            for(ii = 0 ; ii < max_retries ; ii++) {
                try {
                    Result = CommandLineParser.UploadFile(use_context, "cfilepush?bint=zip&f=main.js&cname=" + use_context.app_name + rp, tfile, use_context.app_cluster.get(i));
                    
                    
                    
                    System.out.println(Result);
                    CommandLineParser.PrintLineGap();
                    err = null;
                    break;
                } catch (Exception e) {
                    err = e.getMessage();
                }
            }
            
            // ii reaches max_retries only when all three attempts failed. The remaining containers
            // are then skipped and the record is not written, so the next run sends the same
            // changes; the message notes when earlier containers already hold the bundle.
            if(ii==max_retries) {
                
                // failed to push cloud code
                if(i>0) {
                    System.out.println("failed to upload the cloud code bundle to all application containers - error: " + err);
                } else {
                    System.out.println("failed to upload the cloud code bundle with error: " + err);
                }
                CommandLineParser.PrintLineGap();
                return;
            }
        }
        
        
        
        
        
        
        
        
        // Reached only when every container accepted the bundle; the record is then overwritten
        // with mset.
        String raw = mset.toJSONString();
        
        FileOutputStream nc_track = new FileOutputStream(ncs_track);
        
        
        byte[] buffer = raw.getBytes("utf-8");
        nc_track.write(buffer, 0, buffer.length);
        nc_track.flush();
        nc_track.close();
        
        
    }
    
    /**
     * Returns the text of dir plus the file name when it parses as JSON, otherwise null; callers
     * embed this raw text as a string value, not as a nested object. Both failure cases print
     * their own message.
     */
    static String GetFileAsset(String meteor_settings_file,String dir) {
        meteor_settings_file = dir + meteor_settings_file;
        Path msf = Paths.get(meteor_settings_file);
        if (Files.exists(msf)) {
            
            String meteor_settings = CommandLineParser.ReadFileAsString(msf);
            if(IsValidJsonString(meteor_settings)==false) {
                
                return null;
            }
            return meteor_settings;
        } else {
            System.out.println("Cannot find the meteor settings file in the current working directory: " + meteor_settings_file);
            CommandLineParser.PrintLineGap();
            return null;
        }
    }
    
    /**
     * Environment-variable push: posts to envpush on every app container.
     */
    static boolean UploadEnv(String data , Context  use_context) {
        return UploadEnv(data,"envpush","environment variables",use_context);
    }
    
    /**
     * Posts the same text to <method>?cname=<app> on each app container in list order, with three
     * attempts per container. The first container that fails all three ends the call with false,
     * leaving any earlier containers already updated.
     */
    static boolean UploadEnv(String data, String method, String asset_name ,  Context  use_context ) {
        System.out.println("Configuring " + asset_name);
        CommandLineParser.PrintLineGap();
        System.out.println(data);
        CommandLineParser.PrintLineGap();
        
        
        String err = null;
        
        int max_retries = 3;
        int ii = 0;
        
        for(int i=0;i<use_context.app_cluster.size();i++) {
            
            for(ii = 0;ii<max_retries;ii++) {
                try {
                    CommandLineParser.PostString(data, use_context, method + "?cname=" + use_context.app_name, use_context.app_cluster.get(i));
                    err = null;
                    break;
                } catch (Exception e) {
                    
                    err = e.getMessage();
                }
            }
            if(ii==max_retries) {
                System.out.println("Failed configuring " + asset_name + " at one or more endpoints with error: " + err);
                CommandLineParser.PrintLineGap();
                return false;
            }
        }
        
        
        System.out.println("Done configuring " + asset_name);
        CommandLineParser.PrintLineGap();
        
        return true;
    }
    
    /**
     * Scans the dependencies object of the package.json at upath and turns each file: value into a
     * folder added to private_modules; other dependency values are ignored. It returns false when
     * a local module cannot be found or when anything throws, a non-string value or a bare file:
     * included. Otherwise it returns true, even when there is no dependencies key.
     */
    static boolean ParsePrivateModules(Path upath,ArrayList<File> private_modules , String dir) {
        
        
        try {
            String pjson_str = CommandLineParser.ReadFileAsString(upath);
            JSONParser p = new JSONParser();
            JSONObject o = (JSONObject)p.parse(pjson_str);
            if(o.containsKey("dependencies")) {
                
                // File package.json available - Parse it to check for local modules
                JSONObject dset = (JSONObject)o.get("dependencies");
                Iterator iter = dset.keySet().iterator();
                while(iter.hasNext())
                {
                    
                    String ekey = (String)iter.next();
                    String module_path = (String) dset.get(ekey);
                    if(module_path.startsWith("file:")) {
                        File u = null;
                        System.out.println("locale module detected: " + ekey + " - Location: " + module_path);
                        String file_path = module_path.substring("file:".length());
                        
                        // One leading ~ or . is dropped before the lookup. For file:./libs/mymod
                        // the path becomes /libs/mymod, which is tried as is and then under dir,
                        // giving /w/app/cloud/libs/mymod for dir /w/app/cloud/ because File
                        // collapses the doubled separator.
                        if(file_path.charAt(0)=='~' || file_path.charAt(0)=='.') {
                            file_path = file_path.substring(1);
                            
                        }
                        else if(file_path.startsWith("../")) {
                            file_path = file_path.substring(3);
                        }
                        else if(file_path.charAt(0)=='/') {
                            // A leading slash is first tried as an absolute path; if nothing is
                            // there, the slash is dropped and the rest is looked up relative to
                            // the process directory and then dir.
                            u = new File(file_path);
                            // This is an absolute path
                            if(u.exists()) {
                                private_modules.add(u);
                                continue;
                            }
                            else {
                                file_path = file_path.substring(1);
                            }
                        }
                        
                        
                        
                        
                        char fchar = File.separatorChar;
                        // Forward slashes become the native separator so that the relative lookups
                        // below work on Windows.
                        if(file_path.indexOf('/')>-1 && fchar!='/') {
                            file_path = file_path.replace('/', fchar);
                        }
                        
                        
                        
                        
                        
                        
                        // A relative path resolves first against the process's current directory,
                        // then against dir, and the method fails only when both miss.
                        u = new File(file_path);
                        
                        if(!u.exists()) {
                            file_path = dir + file_path;
                            u = new File(file_path);
                            
                            if(!u.exists()) {
                                System.out.println("Cannot find local module: " + ekey + ". Path must be absolute or relative to the current working directory");
                                CommandLineParser.PrintLineGap();
                                return false;
                            }
                        }
                        
                        private_modules.add(u);
                    }
                    
                }
            }
            
        } catch (Exception e) {
            System.out.println("Error evaluation private modules: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        
        return true;
    }
    
    /**
     * Deploys an application build to every app container: first any environment variables, then
     * either a zip of a Node.js project or a prebuilt Meteor tarball. It returns false at the
     * first check or upload that fails, and true once every container has taken the build.
     */
    static boolean createAppPackage(String dir ,String asset_file,String config_file,Context use_context,String pb_bin,String env_file,ArrayList<String> client_domains,String meteor_settings_file,int startup_wait) throws Exception {
        
        String file_data;
        
        // More than 16 domains are refused before anything is sent.
        if(client_domains!=null && client_domains.size()>16) {
            System.out.println("Total number of domains for an app cannot exceed 16");
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        if(use_context.app_cluster.size()==0) {
            System.out.println("You currently have no known containers to deploy your application to");
            return false;
        }
        
        
        
        
        // The env file must hold a JSON object; with a settings file, its raw text is added as the
        // string METEOR_SETTINGS. So env {"PORT":"3000"} with settings {"a":1} is sent as
        // {"PORT":"3000","METEOR_SETTINGS":"{\"a\":1}"}, key order aside. The variables are pushed
        // before the build, so they stay set even if the build upload later fails.
        if(env_file!=null) {
            String e_file = dir + env_file;
            if(!Files.exists(Paths.get(e_file))) {
                System.out.println("Cannot find (" + env_file + ") file in the current working directory");
                CommandLineParser.PrintLineGap();
                return false;
            }
            
            
            file_data = CommandLineParser.ReadFileAsString(e_file);
            
            
            JSONParser jparser = new JSONParser();
            
            JSONObject env = null;
            
            
            
            try {
                // The cast throws ClassCastException when the file holds JSON that is not an
                // object, such as an array, and the catch reports that as invalid JSON.
                env = (JSONObject)jparser.parse(file_data);
            } catch (Exception e) {
                System.out.println("Invalid JSON in file: " + e_file + " - Parser error: " + e.getMessage());
                return false;
            }
            
            if(IsValidJsonString(file_data)==false) {
                return false;
            }
            
            
            if(meteor_settings_file!=null) {
                
                String meteor_settings = GetFileAsset(meteor_settings_file,dir);
                if(meteor_settings == null)
                    return false;
                
                env.put("METEOR_SETTINGS", meteor_settings);
                
                String env_json = env.toJSONString();
                
                
                if(UploadEnv(env_json,use_context)==false) {
                    return false;
                }
                
                
            } else {
                
                if(UploadEnv(file_data,use_context)==false) {
                    return false;
                }
                
                
            }
            
            
            
        } else {
            
            // Without an env file but with a settings file, the settings alone are sent as a
            // one-key object.
            if(meteor_settings_file!=null) {
                
                String meteor_settings = GetFileAsset(meteor_settings_file,dir);
                if(meteor_settings == null)
                    return false;
                
                JSONObject ev = new JSONObject();
                ev.put("METEOR_SETTINGS", meteor_settings);
                
                String env_json = ev.toJSONString();
                
                if(UploadEnv(env_json,use_context)==false) {
                    return false;
                }
            }
            
            
        }
        
        
        String pkjson = dir + "package.json";
        String meteor_dir = dir + ".meteor";
        
        Path upath = Paths.get(pkjson);
        // A package.json without a .meteor folder marks a Node.js project, which is zipped from
        // source; anything else must have a Meteor tarball ready.
        if (Files.exists(upath) && !Files.exists(Paths.get(meteor_dir))) {
            System.out.println("Node.js project detected");
            CommandLineParser.PrintLineGap();
            
            
            // we first create a zip file
            ArrayList<File> private_modules = new ArrayList<File>();
            
            // file: dependencies in the root package.json are resolved against dir and packed
            // under node_modules/<module>/ with no prefix.
            if(ParsePrivateModules(upath,private_modules,dir)==false)
                return false;
            
            
            
            final String ignore_node_modules = "node_modules";
            String tfile = dir + "__rallerio_temp_appbin.zip";
            Path tzip = Paths.get(tfile);
            if (Files.exists(tzip)) {
                Files.delete(tzip);
            }
            
            
            String uri = "";
            File the_file = new File(dir);
            
            /*
             * Traverse the working directory - hidden folders and
             * the folders in the ignore set are skipped
             */
            int i;
            
            ArrayList<File> set_files = new ArrayList<File>(32);
            
            // node_modules is left out at the top level; .git is listed too, although
            // TraverseIgnore already skips every dot folder.
            ArrayList<String> ignore_set = new ArrayList<String>();
            ignore_set.add(ignore_node_modules);
            ignore_set.add(".git");
            TraverseIgnore(the_file, set_files, ignore_set);
            String zfile = null;
            
            if(private_modules.size()>0) {
                zfile = ZipIncludePrivateModules(private_modules, set_files, dir, '/',null,"");
                
            }
            else {
                zfile = ZipAllFiles(set_files, dir, '/');
            }
            
            
            
            uri = "apppush?pkgt=zip&build=node&cname=" + use_context.app_name;
            
            uri += "&await=" + Integer.toString(startup_wait);
            
            CommandLineParser.PrintLineGap();
            
            // The load balancer is told to point at the app instances before the upload starts.
            update_lb_config(use_context, false);
            
            
            System.out.println("Uploading application bundle. (Includes app setup and container launch) - This can take a while");
            System.out.println("Container startup wait (seconds): " + Integer.toString(startup_wait));
            CommandLineParser.PrintLineGap();
            
            
            i = 0;
            String value = null;
            // Uploads to each container in turn, and i only advances on success. The first failure
            // returns false with earlier containers already updated and the zip left on disk.
            // value keeps the last container's reply.
            while(i<use_context.app_cluster.size()) {
                try {
                    value = CommandLineParser.UploadFile(use_context,uri,zfile,use_context.app_cluster.get(i));
                    i++;
                } catch (Exception e) {
                    System.out.println("Failed while uploading application package. Error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                }
            }
            System.out.println("Server build result: " + value);
            CommandLineParser.PrintLineGap();
            // The temporary zip is removed only after every container has taken it.
            Files.delete(Paths.get(zfile));
            
            return true;
            
            
        }
        
        
        
        
        char fs = File.separatorChar;
        // The Node version recorded by a Meteor build is turned into query form, so v8.9.4 becomes
        // 8_9_4; 0_10_41 is used when the file is missing.
        String meteor_ver = dir + ".meteor" + fs +  "local" + fs + "build" + fs + ".node_version.txt";
        
        
        upath = Paths.get(meteor_ver);
        String node_ver = "0_10_41";
        if(Files.exists(upath))
            node_ver = CommandLineParser.ReadFileAsString(upath).trim().replaceFirst("^v", "").replace('.', '_');
        
        
        
        
        
        // The Meteor build must already exist as <app name>.tar.gz in the working directory; it is
        // uploaded as is and not deleted afterwards.
        String app_bin = dir + use_context.app_name +  ".tar.gz";
        
        
        
        
        File pack = null;
        
        if (Files.exists(Paths.get(app_bin))) {
            pack = new File(app_bin);
            
        }
        
        if(pack==null) {
            System.out.println("Cannot find the meteor package in the current working directory: " + app_bin);
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        
        
        
        
        update_lb_config(use_context,false);
        
        
        
        System.out.println("Uploading application build. (Includes app setup and container launch) - This can take a while");
        System.out.println("Container startup wait (seconds): " + Integer.toString(startup_wait));
        CommandLineParser.PrintLineGap();
        
        
        
        String uri = "";
        
        
        // Upload application.
        uri = "apppush?pkgt=tar&build=meteor&cname=" + use_context.app_name;
        
        // nv carries the Node version and await the container startup wait in seconds.
        uri += "&nv=" + node_ver + "&await=" + Integer.toString(startup_wait);
        
        int i;
        String value = null;
        
        
        i=0;
        
        while(i<use_context.app_cluster.size()) {
            try {
                value = CommandLineParser.UploadFile(use_context,uri,pack.getAbsolutePath(),use_context.app_cluster.get(i));
                i++;
            } catch (Exception e) {
                System.out.println("Failed while uploading application package. Error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return false;
            }
        }
        
        System.out.println("Server build result: " + value);
        CommandLineParser.PrintLineGap();
        
        
        
        
        
        return true;
    }
    
    
    /**
     * Asks the first load balancer to install a certificate already on record for the app.
     * Failures are printed rather than thrown, so DeployCommand returns true either way.
     */
    static void install_ssl(Context use_context) throws Exception {
        
        if(use_context.lb_cluster == null || use_context.lb_cluster.size()==0) {
            System.out.println("Application not assigned to a valid load balancer. Contact support Asap");
            CommandLineParser.PrintLineGap();
        }
        else  {
            System.out.println("Installing previously SSL certificate)");
            CommandLineParser.PrintLineGap();
            
            
            try {
                
                String result = CommandLineParser.ExecGet(use_context,"issl?cname=" + use_context.app_name,use_context.lb_cluster.get(0));
                
                System.out.println("Build result: " + result);
                CommandLineParser.PrintLineGap();
                
            } catch (Exception e) {
                System.out.println("SSL request failed with error: " + e.getMessage());
                
            }
        }
    }
    
    /**
     * Zips the certificate, the private key and an optional chain file from dir and sends them
     * through UploadFileHttps; the query names each file and passes the first load balancer as ep.
     * Every named file must exist under dir, and the method stops with a message at the first one
     * missing.
     */
    static void upload_ssl(Context use_context,String dir,String cert_file,String p_key_file,String echain_file) throws Exception {
        
        if(use_context.lb_cluster.size()==0) {
            System.out.println("You must provision a cluster before using this command");
            return;
        }
        
        
        // we need up to 3 files here
        
        // first we want to validate the file names based on the args passed in from the console
        if(cert_file==null) {
            System.out.println("Expecting the name of your certificate file. Use the -cert switch");
            return;
        }
        
        String uri = "upssl?cert=" + cert_file;
        uri += "&ep=" + use_context.lb_cluster.get(0);
        uri += "&cname=" + use_context.app_name;
        
        
        
        ArrayList<File> files_to_zip = new ArrayList<File>();
        
        
        if(!Files.exists(Paths.get(dir + cert_file))) {
            System.out.println("Certificate file with name: " + cert_file + " does not exist in the working directory");
            return;
        }
        
        files_to_zip.add(new File(dir+cert_file));
        
        
        if(p_key_file==null) {
            System.out.println("Expecting the name of your privatey key file. Use the -pkey switch");
            return;
        }
        
        
        if(!Files.exists(Paths.get(dir + p_key_file))) {
            System.out.println("Private key file with name: " + p_key_file + " does not exist in the working directory");
            return;
        }
        
        
        uri += "&pkey=" + p_key_file;
        
        
        files_to_zip.add(new File(dir+p_key_file));
        
        
        /*
         * Extra certificate chain file - Optional
         */
        if(echain_file!=null) {
            if(!Files.exists(Paths.get(dir + echain_file))) {
                System.out.println("Extra certificate chain file  with name: " + echain_file + " does not exist in the working directory");
                return;
            }
            
            files_to_zip.add(new File(dir+echain_file));
            uri += "&echain=" + echain_file;
            
        }
        
        
        
        
        // ZipAllFiles writes the shared temporary name in dir and keys each file by its name
        // relative to dir, with any native separator turned into a backslash; files in the root
        // keep their bare names, such as cert.pem.
        String the_file = ZipAllFiles(files_to_zip, dir, '\\' );
        
        
        
        try {
            String result = CommandLineParser.UploadFileHttps(use_context, uri, the_file);
            System.out.println("SSL package upload result: " + result);
            CommandLineParser.PrintLineGap();
        } catch (Exception e) {
            System.out.println("Failed while uploading certificate package with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
        }
        // The package holds the private key: it is not left in dir.
        Files.deleteIfExists(Paths.get(the_file));
        
    }
    
    /**
     * Sends the configured domains to getssl on the first load balancer as {"dns":[...]} and
     * prints the reply. A missing load balancer or an empty domain list only prints a message.
     */
    static void request_ssl(Context use_context , ArrayList<String> client_domains) throws Exception {
        
        if(use_context.lb_cluster == null || use_context.lb_cluster.size()==0) {
            System.out.println("Application not assigned to a valid load balancer. Contact support Asap");
            CommandLineParser.PrintLineGap();
        } else  {
            
            System.out.println("SSL certificate request and install - Sending request (This can take a while depending on the number of domains and sub domains configured)");
            CommandLineParser.PrintLineGap();
            
            
            
            if(client_domains.size()==0) {
                System.out.println("Must configure one or more domains using the -domain switch");
                CommandLineParser.PrintLineGap();
                return;
            }
            
            
            
            JSONObject set = new JSONObject();
            JSONArray dns = new JSONArray();
            set.put("dns", dns);
            
            
            int i = 0;
            int ii = 0;
            String domain;
            String hpart;
            
            
            for(i=0;i<client_domains.size();i++) {
                domain = client_domains.get(i);
                
                
                JSONObject n = new JSONObject();
                dns.add(n);
                
                // we check if this is a subdomain
                ii = domain.indexOf('@');
                if(ii!=-1) {
                    hpart = domain.substring(0,ii);
                    
                    n.put("name", domain.substring(ii+1));
                    
                    String[] parts = hpart.split(";");
                    
                    JSONArray hset = new JSONArray();
                    
                    for(ii = 0 ; ii<parts.length; ii++) {
                        hset.add(parts[ii]);
                    }
                    
                    
                    n.put("host",hset);
                    
                } else {
                    
                    n.put("name", domain);
                    
                    
                }
            }
            
            
            
            
            
            
            try {
                
                String result = CommandLineParser.ExecCommand(use_context,"getssl?cname=" + use_context.app_name,set.toJSONString(),use_context.lb_cluster.get(0));
                System.out.println("Build result: " + result);
                CommandLineParser.PrintLineGap();
                
            } catch (Exception e) {
                System.out.println("SSL request failed with error: " + e.getMessage());
                
            }
        }
        
    }
    
    /**
     * Only checks that the text parses, so any JSON value passes, arrays and plain numbers
     * included; the parse error is printed on failure.
     */
    static boolean IsValidJsonString(String json) {
        
        try {
            JSONParser uparse = new JSONParser();
            uparse.parse(json);
        } catch(Exception e) {
            System.out.println("Invalid JSON - Error: " + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Reads dir plus file and checks that it parses as JSON, using file_name only as the display
     * name in failure messages; a null read is reported as its own failure.
     */
    static boolean parseable_json_file(String dir,String file,String file_name) {
        try {
            
            String file_data = CommandLineParser.ReadFileAsString(dir + file);
            if(file_data==null) {
                System.out.println("Failed reading file: " + file_name);
                CommandLineParser.PrintLineGap();
                return false;
            }
            
            JSONParser uparse = new JSONParser();
            uparse.parse(file_data);
            
        } catch (Exception e) {
            System.out.println("Failed json validation - " + file_name + " -  with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        return true;
    }
    
    /**
     * Indexes 0 to 3 line up with the character-class flags in validate_password, and 4 and 5 with
     * its length checks.
     */
    static String pass_errs[] = new String[]{"Password must contain at least one lowercase character",
        "Password must contain at least one uppercase character",
        "Password must contain at least one number",
        "Password must contain at least one special character",
        "Password must contain at least 8 characters",
        "Password must contain at most 50 characters"
    };
    
    /**
     * Prefix of the message printed when -u or -p has no value.
     */
    static final String __expecting_switch_value = "Expecting a value for the switch: ";
    
    /**
     * Checks the length first, which must be 8 to 50 characters. It then requires a lowercase
     * letter, an uppercase letter, a digit, and a character that is neither letter nor digit,
     * spaces included. Only the first missing class is reported, in the order lowercase,
     * uppercase, number, special: Passw0rd has the first three and fails with the
     * special-character message.
     */
    static boolean validate_password(String value) {
        if(value.length()<8) {
            System.out.println(pass_errs[4]);
            CommandLineParser.PrintLineGap();
            return false;
        } else if(value.length()>50) {
            System.out.println(pass_errs[5]);
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        char use_char = ' ';
        
        // c[0] marks lowercase, c[1] uppercase, c[2] a digit and c[3] anything else; a letter with
        // no case sets no flag.
        int c[] = new int[4];
        
        int i;
        
        
        for(i=0;i<value.length();i++) {
            use_char = value.charAt(i);
            
            if(Character.isDigit(use_char)==true) {
                c[2] = 1;
            }
            else if(Character.isLetter(use_char)==false) {
                c[3] = 1;
            }
            else if(Character.isLowerCase(use_char)) {
                c[0] = 1;
            } else if (Character.isUpperCase(use_char)) {
                c[1] = 1;
            }
            
        }
        
        for(i=0;i<c.length;i++) {
            if(c[i]==0) {
                System.out.println(pass_errs[i]);
                CommandLineParser.PrintLineGap();
                return false;
                
            }
        }
        
        
        return true;
    }
    
    /**
     * Polls prvstatus up to 31 times, sleeping two seconds before each try, so it gives up after
     * about 62 seconds. The first request that does not throw counts as provisioned, whatever text
     * it returns.
     */
    static boolean PollClusterProvisionStatus(Context use_context , String prv_id) throws InterruptedException {
        int i;
        String prv_status = null;
        
        for(i=0;i<=30;i++) {
            
            Thread.sleep(2000);
            
            
            
            try {
                prv_status = CommandLineParser.ExecGet(use_context,"prvstatus?id=" + prv_id);
                break;
            } catch (Exception e) {
                prv_status = null;
            }
        }
        
        
        if(prv_status!=null) {
            
            System.out.println("Cluster provisioned successfully. Proceeding to deploy");
            CommandLineParser.PrintLineGap();
        }
        else {
            System.out.println("Failed to provision cluster within a minute - Please issue the command with the same cluster name after a few minutes.");
            return false;
            
        }
        
        return true;
    }
    
    /**
     * Accepts letters a to z in either case, digits and hyphens, with no hyphen at either end:
     * My-App passes, -app and my_app fail. An empty name passes the loop, so callers check for
     * empty separately.
     */
    static boolean validate_app_name(String value) {
        if(value.startsWith("-") || value.endsWith("-"))
            return false;
        char c;
        
        
        
        for(int i=0;i<value.length();i++) {
            c = Character.toLowerCase(value.charAt(i));
            
            if( (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-') {
                continue;
            } else {
                return false;
            }
            
        }
        return true;
    }
    
    /**
     * Parses deploy switches, loads the app's cluster lists and runs one action, chosen in this
     * order: statics, template, database SSL, certificate request, certificate upload, certificate
     * install, cloud code, config push, cluster creation, and by default an app deploy. Only the
     * default branch can loop, to deploy after creating a cluster; every other branch returns. Run
     * non-interactively, it refuses apps without containers, since creating one needs a typed
     * confirmation.
     */
    static boolean DeployCommand(ArrayList<String> args,Context use_context,boolean IsInteractive) throws IOException, InterruptedException {
        
        // The working directory comes from swdir when set, otherwise from the process directory; a
        // trailing separator is added because every path below is built by plain concatenation.
        String currentLocation = use_context.working_dir == null ? System.getProperty("user.dir") : use_context.working_dir;
        
        char fchar = File.separatorChar;
        
        
        if (currentLocation.charAt(currentLocation.length() - 1) != fchar)
            currentLocation = currentLocation + fchar;
        
        CommandLineParser.PrintLineGap();
        System.out.println("Working directory: " + currentLocation);
        CommandLineParser.PrintLineGap();
        
        int i = 0;
        
        boolean is_static_build = false;
        boolean minify_statics = false;
        boolean is_delete_statics = false;
        boolean include_db = true;
        boolean is_db_ssl = false;
        boolean enable_op = false;
        boolean is_template_build = false;
        boolean is_asset_build = false;
        boolean is_cluster_create = false;
        boolean is_ssl_build = false;
        boolean is_ssl_install = false;
        boolean is_custom_ssl_build = false;
        boolean is_parse_cloud_code = false;
        
        boolean include_statics = false;
        boolean replace_folder = false;
        
        
        String value = null;
        String assets_file = null;
        String config_file = null;
        String cluster_name = null;
        String pb_binary = null;
        String cluster_region = "";
        String env_file = null;
        String acm = null;
        String dcm = null;
        String aci = null;
        String meteor_settings_file = null;
        
        String cloud_code_modules = null;
        String i_parse = null;
        
        int container_startup_wait = 5;
        
        ArrayList<String> client_domains = new ArrayList<String>();
        ArrayList<String> skipm = new ArrayList<String>();
        String use_template = null;
        
        String certificate_file=null;
        String private_key_file=null;
        String echain_file=null;
        
        // Switches starting with -- are matched ignoring case, while -l, -i, -e, -a, -acm, -aci,
        // -dcm, -cert, -pkey and -echain must match exactly. A switch that takes a value reads it
        // with getParamValue and then steps i past it. Anything unrecognised aborts the command.
        for (i = 0; i < args.size() ; i++) {
            value = args.get(i);
            if (value.equalsIgnoreCase("--statics")) {
                is_static_build = true;
            }
            
            else if (value.equalsIgnoreCase("--minify")) {
                minify_statics = true;
            }
            
            else if (value.equalsIgnoreCase("--ccode")) {
                is_parse_cloud_code = true;
            }
            
            else if(value.equalsIgnoreCase("-ccode")) {
                System.out.println("The ccode switch requires a double hypen as in --ccode");
                CommandLineParser.PrintLineGap();
                return false;
            }
            
            else if(value.equalsIgnoreCase("--config")) {// Upload either asset.json, env.json
                is_asset_build = true;
            }
            else if(value.equalsIgnoreCase("--includestatics")) {// Include static files in ccode package
                include_statics = true;
            }
            
            else if(value.equalsIgnoreCase("--startupwait")) {
                i_parse = getParamValue(value,i,args);
                if(i_parse==null)
                    return false;
                
                i++;
                try {
                    container_startup_wait = Integer.parseInt(i_parse);
                    // The startup wait must lie between 0 and 60 seconds; 5 is used when the
                    // switch is absent.
                    if(container_startup_wait > 60 || container_startup_wait < 0) {
                        System.out.println("--startupwait must be a value between 0 and 60");
                        CommandLineParser.PrintLineGap();
                        return false;
                    }
                } catch (NumberFormatException err) {
                    System.out.println("Failed parsing parameter [--startupwait] value with error: " + err.getMessage());
                    return false;
                }
            }
            
            else if(value.equalsIgnoreCase("--cpush")) { // same as --config
                is_asset_build = true;
                
            }
            
            else if(value.equalsIgnoreCase("--ssl")) {
                is_ssl_build = true;
            }
            
            else if(value.equalsIgnoreCase("--dbssl")) {
                is_db_ssl =true;
            }
            
            else if(value.equalsIgnoreCase("--ccluster")) {
                is_cluster_create = true;
            }
            
            else if(value.equalsIgnoreCase("--rebuild")) {// do not use backward difference, rehash all files
                replace_folder = true;
            }
            else if(value.equalsIgnoreCase("--withoutdb"))
                include_db = false;
            else if(value.equalsIgnoreCase("-withoutdb")) {
                include_db = false;
            }
            
            else if(value.equalsIgnoreCase("--cssl")) {
                is_custom_ssl_build = true;
            }
            
            else if (value.equalsIgnoreCase("-template")) {
                is_template_build = true;
                use_template = getParamValue(value,i,args);
                if(use_template == null)
                    return false;
                i++;
            }
            
            else if(value.equalsIgnoreCase("--mpackagejson")) {
                // --mpackagejson and --dstatics both set cloud_code_modules, which UploadCloudCode
                // reads as its module mode.
                cloud_code_modules = "local";
            }
            
            
            else if(value.equalsIgnoreCase("--region")) {
                
                cluster_region = getParamValue(value,i,args);
                if(cluster_region == null)
                    return false;
                
                cluster_region = cluster_region.toLowerCase();
                i++;
                
            }
            
            else if(value.equalsIgnoreCase("-meteorsettings")) {
                meteor_settings_file = getParamValue(value,i,args);
                
                if(meteor_settings_file == null)
                    return false;
                
                i++;
            }
            
            else if(value.equalsIgnoreCase("--dstatics")) {
                cloud_code_modules = getParamValue(value,i,args);
                if(cloud_code_modules == null)
                    return false;
                i++;
            }
            
            else if (value.equalsIgnoreCase("--issl"))
                is_ssl_install=true;
            
            else if (value.equalsIgnoreCase("-domain"))
            {
                
                value = getParamValue(value,i,args);
                if(value==null)
                    return false;
                client_domains.add(value);
                i++;
            }
            
            else if(value.equalsIgnoreCase("-ms")) {
                String file_skip = getParamValue(value,i,args);
                if(file_skip == null)
                    return false;
                skipm.add(file_skip);
                i++;
                
            } else if (value.equals("-l")) {
                
                String loc = getParamValue(value,i,args);
                if(loc == null)
                    return false;
                
                if (loc.charAt(loc.length() - 1) != fchar)
                    loc += fchar;
                
                currentLocation = loc;
                
                
                System.out.println("Changed working directory to: " + currentLocation);
                CommandLineParser.PrintLineGap();
                
                i++;
            }
            
            
            else if (value.equals("-i")) {
                
                cluster_name = getParamValue(value,i,args);
                if(cluster_name == null)
                    return false;
                
                // The app name is lowercased as soon as it is read, so -i Shop targets shop.
                use_context.app_name = cluster_name.toLowerCase();
                
                i++;
                
                
            } else if (value.equals("-e")) {
                
                
                env_file = getParamValue(value,i,args);
                if(env_file == null)
                    return false;
                i++;
                
            }
            
            // A custom asset json file may be provided
            else if (value.equals("-a")) {
                
                
                assets_file = getParamValue(value,i,args);
                if(assets_file == null)
                    return false;
                i++;
                
                // The asset file is checked against currentLocation as it stands at this point, so
                // -l must come before -a for the check to use the new directory.
                if(!parseable_json_file(currentLocation,assets_file,"asset.json"))
                    return false;
                
                
                
            } else if (value.equals("-acm")) {
                
                
                acm = getParamValue(value,i,args);
                if(acm == null)
                    return false;
                i++;
                
            }
            
            else if (value.equals("-aci")) {
                
                
                aci = getParamValue(value,i,args);
                if(aci == null)
                    return false;
                i++;
                
            }
            
            else if (value.equals("-dcm")) {
                
                
                dcm = getParamValue(value,i,args);
                if(dcm == null)
                    return false;
                i++;
                
            }
            
            else if(value.equals("-cert")) {
                
                
                certificate_file = getParamValue(value,i,args);
                if(certificate_file == null)
                    return false;
                i++;
                
            } else if (value.equals("-pkey")) {
                
                
                private_key_file = getParamValue(value,i,args);
                if(private_key_file == null)
                    return false;
                i++;
                
            } else if (value.equals("-echain")) {
                
                
                echain_file = getParamValue(value,i,args);
                if(echain_file == null)
                    return false;
                i++;
                
            }
            
            
            
            // enables a particular feature
            else if (value.equals("1")) {
                
                
                // A bare 1 turns on the option used by --dbssl; without it that request sends
                // ssl=0.
                enable_op = true;
                
                
            }
            
            
            else if (value.equals("deploy")) {
                // the command name itself
                
            }
            
            
            else {
                System.out.println("Unknown switch: " + value);
                System.out.println("Are you possibly missing a hypen before this value as in -" + value + " ?");
                CommandLineParser.PrintLineGap();
                return false;
            }
            
        }
        
        if (use_context.app_name == null || use_context.app_name.equals("")) {
            System.out.println("Expecting appname to deploy application to: " + currentLocation);
            CommandLineParser.PrintLineGap();
            return false;
        }
        else if(!validate_app_name(use_context.app_name)) {
            System.out.println("Appname is not valid: " + use_context.app_name);
            System.out.println("Valid characters include [a-zA-Z0-9] and one or more hypen (-)");
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        
        // default containers to have no value
        use_context.lb_cluster = new ArrayList<String>();
        // Both lists are reset so that, in an interactive session, endpoints from an earlier app
        // cannot carry over when the lookup below fails or finds nothing.
        use_context.app_cluster = new ArrayList<String>();
        
        
        // Attempts to create a cluster with .ccluster
        // if a cluster exists the request will be ignored
        
        while (true) {
            
            
            
            try {
                
                
                CommandLineParser.GetClientClusters(use_context);
                
            } catch (Exception e) {
                
                String the_err = e.getMessage();
                // A not found error means the app has no cluster yet; the lists stay empty and the
                // branches below decide what to do.
                if (the_err.indexOf("not found") > -1) {
                    
                    
                    
                } else {
                    
                    
                    System.out.println("Failed to retrieve cluster details with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                    
                }
            }
            
            
            // A non-interactive run cannot answer the confirmation prompt in CreateCluster, so it
            // stops here when the app has no containers.
            if (IsInteractive==false && (use_context.app_cluster==null || use_context.app_cluster.size()==0)) {
                System.out.println("App not found");
                CommandLineParser.PrintLineGap();
                return false;
            }
            
            
            
            
            
            
            
            
            if (is_static_build) {
                
                try {
                    // Statics are packaged and sent to the load balancer; the minify, skip and
                    // rebuild switches matter only here.
                    createStaticsZip(currentLocation,minify_statics,use_context,assets_file,config_file,skipm,replace_folder);
                } catch (Exception e) {
                    System.out.println("Error while exporting statics to load balancer: " + e.getMessage());
                    return false;
                }
                
                
                return true;
            }
            
            
            
            else if(is_template_build) {
                try {
                    
                    // PostString gets a null endpoint here, unlike the calls that name a
                    // container.
                    String result = CommandLineParser.PostString("{}", use_context,"lctemplate?cname=" + use_context.app_name + "&t=" + use_template, null);
                    System.out.println(result);
                    return true;
                } catch (Exception e) {
                    
                    return false;
                }
                
                
            } else if(is_db_ssl) {
                
                try {
                    // ssl=1 with the bare 1 switch, ssl=0 without it; a failure is printed, but
                    // the command still counts as done.
                    String result = CommandLineParser.ExecGet(use_context,"db_ssl?cname=" + use_context.app_name + "&ssl="+ (enable_op ? "1" : "0"));
                    System.out.println(result);
                    
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                return true;
                
            }
            
            
            else if(is_ssl_build) {
                
                System.out.println("Requesting ssl certificates for application: ");
                
                
                try {
                    request_ssl(use_context,client_domains);
                } catch (Exception e) {
                    
                    System.out.println("Failed to complete ssl build request with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                }
                
                
                return true;
            }
            
            
            
            else if(is_custom_ssl_build) {
                
                
                System.out.println("Uploading ssl certificates from directory: " + currentLocation);
                
                try {
                    upload_ssl(use_context,currentLocation,certificate_file,private_key_file,echain_file);
                } catch (Exception e) {
                    
                    System.out.println("Failed to upload ssl certificate with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                }
                
                
                return true;
            }
            
            
            else if(is_ssl_install) {
                
                try {
                    install_ssl(use_context);
                } catch (Exception e) {
                    
                    System.out.println("Failed to complete ssl install request with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                    
                }
                
                
                return true;
            }
            
            
            
            else if(is_parse_cloud_code) {
                
                if (use_context.app_cluster==null || use_context.app_cluster.size()==0) {
                    System.out.println("App not found: " + use_context.app_name);
                    CommandLineParser.PrintLineGap();
                    return false;
                }
                /*
                 * Upload parse cloud code to app cluster
                 */
                try {
                    UploadCloudCode(use_context,currentLocation , include_statics , cloud_code_modules , replace_folder);
                } catch (Exception e) {
                    
                    System.out.println("Failed to upload cloud code with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    return false;
                }
                
                
                
                
                return true;
            }
            
            
            else if (is_asset_build) {
                AssetsBuild(currentLocation,use_context,assets_file,config_file,env_file);
                return true;
            }
            
            
            else if(is_cluster_create)
            {
                // --ccluster refuses an app that already has containers and prints the app URL
                // after a successful creation.
                if(use_context.app_cluster != null && use_context.app_cluster.size()!=0)
                {
                    System.out.println("The cluster you are attempting to create already exist: " + use_context.app_name);
                    
                    return false;
                }
                
                
                
                
                if(CreateCluster(use_context,acm,aci,dcm,cluster_region,include_db)==true)
                {
                    try {
                        
                        String result = CommandLineParser.ExecGet(use_context,"clienturl?cname=" + use_context.app_name);
                        System.out.println(result);
                        
                        
                    } catch (Exception e) {
                        System.out.println("Failed to retrieve cluster details with error: " + e.getMessage());
                        CommandLineParser.PrintLineGap();
                        return false;
                    }
                    
                    return true;
                }
                else
                    return false;
                
            }
            
            
            else
            {
                if (use_context.app_cluster==null || use_context.app_cluster.size()==0) {
                    
                    
                    // After a successful creation the loop runs again, so the lists are fetched
                    // anew and the next pass deploys into the new cluster.
                    if(CreateCluster(use_context,acm,aci,dcm,cluster_region,include_db)==false) {
                        return false;
                    }
                    
                    // cluster created - loop again to deploy to it
                    
                } else {
                    
                    // app exists
                    
                    try {
                        // No asset file name is passed on, so an app deploy never pushes one.
                        return createAppPackage(currentLocation, null, config_file, use_context, pb_binary, env_file,client_domains,meteor_settings_file,container_startup_wait);
                        
                    } catch (Exception e) {
                        System.out.println("Error while exporting application package: " + e.getMessage());
                        return false;
                        
                    }
                    
                }
                
                
            }
            
            
        }
        
    }
    
    /**
     * Asks the backend to move the app into a new cluster named by -as, in the region from
     * --region, then switches the Context to the new name and waits for provisioning. Switches are
     * matched exactly and their values are not skipped; a value token matches no switch on the
     * next pass and is passed over.
     */
    static boolean migrateApp(Context use_context,String Command) throws InterruptedException
    {
        ArrayList<String> args = CommandLineParser.ParseArgs(Command);
        
        
        
        String cluster_region = null;
        String cluster_name = null;
        String new_cluster_name = null;
        
        
        
        
        for(int i =0;i<args.size();i++) {
            String value = args.get(i);
            
            if(value.equals("--region")) {
                cluster_region = getParamValue(value, i, args);
                if (cluster_region==null)
                    return false;
                
                cluster_region = cluster_region.toLowerCase();
                
            }
            else if (value.equals("-i"))
            {
                cluster_name = getParamValue(value, i, args);
                if (cluster_name==null)
                    return false;
                
                use_context.app_name = cluster_name.toLowerCase();
                
            }
            else if(value.equals("-as")) {
                new_cluster_name = getParamValue(value, i, args);
                if (new_cluster_name==null)
                    return false;
                
                new_cluster_name = new_cluster_name.toLowerCase();
            }
            
        }
        
        if (cluster_region==null) {
            
            System.out.println("Expecting a valid value for the --region parameter");
            return false;
        }
        
        if (new_cluster_name==null) {
            
            System.out.println("Expecting a valid value for the -as parameter");
            return false;
        }
        
        if(validate_app_name(use_context.app_name)==false) {
            System.out.println("Appname is not valid: " + use_context.app_name);
            System.out.println("Valid characters include [a-zA-Z0-9] and one or more hypen (-)");
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        if(validate_app_name(new_cluster_name)==false) {
            System.out.println("New appname is not valid: " + new_cluster_name);
            System.out.println("Valid characters include [a-zA-Z0-9] and one or more hypen (-)");
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        
        
        
        
        
        
        
        
        cluster_region = cluster_region.toLowerCase();
        
        
        // The region text maps to the code sent in the request: eu to 2, and us or us-east to 1;
        // anything else stops the command.
        switch (cluster_region) {
            case "eu":
                cluster_region = "2";
                System.out.println("Deployment region: (EU-West)");
                
                
                break;
            case "us":
                cluster_region = "1";
                System.out.println("Deployment region: (US-East)");
                
                break;
            case "us-east":
                cluster_region = "1";
                System.out.println("Deployment region: (US-East)");
                break;
            case "":
                cluster_region = "1";
                System.out.println("Using default region: (US-East)" );
                break;
            default:
                System.out.println("Must specify a valid region to host your application containers");
                return false;
        }
        
        JSONObject o = new JSONObject();
        o.put("name", new_cluster_name);
        o.put("region", cluster_region);
        
        String json_to_send = o.toJSONString();
        String prv_id = null;
        
        try {
            String result = CommandLineParser.ExecCommandWithOutput(use_context,"migratecluster?cname=" + use_context.app_name,json_to_send);
            
            JSONParser pp = new JSONParser();
            o = (JSONObject)pp.parse(result);
            
            // The reply's id names the provisioning job that PollClusterProvisionStatus waits on.
            prv_id = (String)o.get("id");
            
            System.out.println("Cluster request completed successfully - Awaiting provisioning to complete - This might take up to a minute");
            CommandLineParser.PrintLineGap();
            
            
            
        } catch (Exception e) {
            System.out.println("Failed to create cluster with error: " + e.getMessage());
            return false;
        }
        
        
        // From here the Context names the new cluster, so later commands in the session address
        // it.
        use_context.app_name = new_cluster_name;
        
        
        
        if(PollClusterProvisionStatus(use_context, prv_id) == false)
            return false;
        
        return true;
    }
    
    /**
     * Creates the app's cluster after a typed confirmation and waits for it, unless a provisioning
     * job for the app is already pending, in which case it waits on that job instead. It returns
     * true once provisioning answers, and false when the user declines, the region is unknown or
     * the request fails.
     */
    static boolean CreateCluster(Context use_context,String acm,String aci , String dcm, String cluster_region , boolean include_db) throws IOException, InterruptedException {
        String result;
        boolean is_await = false;
        String poll_id = null;
        
        // First we check if there is any previously initiated and pending cluster
        try {
            // A pending-job lookup that throws or returns unreadable JSON is ignored and a fresh
            // request follows; an id of done means a cluster already exists, so nothing is
            // created.
            result = CommandLineParser.ExecGet(use_context,"prvpending?cname=" + use_context.app_name);
            
            
            
            JSONParser up = new JSONParser();
            JSONObject oo = (JSONObject)up.parse(result);
            poll_id = (String) oo.get("id");
            
            if(poll_id.equals("done"))
                return true;
            
            is_await = true;
            
        } catch (Exception e) {
            
        }
        
        if(is_await) {
            System.out.println("Awaiting provisioning to complete - This might take up to a minute");
            CommandLineParser.PrintLineGap();
            
            if(PollClusterProvisionStatus(use_context, poll_id) == false)
                return false;
            
            return true;
        }
        
        
        
        // Check to see if the user has not specified any values
        if(acm==null) {
            // Defaults: 256 MB per app instance, one instance, and 100 MB of database memory.
            acm = "256";
        }
        
        if(aci==null) {
            aci = "1";
        }
        
        if(dcm==null) {
            dcm = "100";
        }
        
        
        
        
        
        
        String client_response=null;
        
        
        
        
        
        
        
        
        
        
        StringBuilder str = new StringBuilder();
        
        cluster_region = cluster_region.toLowerCase();
        
        
        switch (cluster_region) {
            case "eu":
                cluster_region = "2";
                System.out.println("Deployment region: (EU-West)");
                
                
                break;
            case "us":
                cluster_region = "1";
                System.out.println("Deployment region: (US-East)");
                
                break;
            case "us-east":
                cluster_region = "1";
                System.out.println("Deployment region: (US-East)");
                break;
            case "":
                cluster_region = "1";
                System.out.println("Using default region: (US-East)" );
                break;
            default:
                System.out.println("Must specify a valid region to host your application containers");
                return false;
        }
        
        str.setLength(0);
        // With a database, the prompt shows storage as ten times the database memory, for example
        // 1000 MB for the default 100; a non-numeric -dcm makes parseInt throw here, before the
        // prompt appears.
        str.append("Do you agree to create a new cluster with the below specs: ")
        .append("\r\nApplication memory size: ")
        .append(acm)
        .append(" MB")
        .append("\r\nApplication instances: ")
        .append(aci)
        .append("\r\n");
        
        if(include_db) {
            str.append("Database memory size: ")
            .append(dcm)
            .append(" MB")
            .append("\r\nDatabase storage size: ")
            .append(Integer.parseInt(dcm) * 10)
            .append(" MB")
            .append("\r\n");
            
        }
        
        str.append("for the app: ")
        .append(use_context.app_name)
        .append("\r\n")
        .append("\r\n")
        .append("To agree, press y and then enter")
        .append("\r\n");
        
        
        
        CommandLineParser.PrintLineGap();
        
        
        
        System.out.println(str.toString());
        client_response = readLine();
        
        
        
        // Only y, in either case, goes ahead.
        if(!client_response.equalsIgnoreCase("y")) {
            
            System.out.println("No agreement");
            
            CommandLineParser.PrintLineGap();
            return false;
        }
        
        
        // The request lists one provision entry per container: the database entry with role 2 when
        // included, one entry with role 4 per app instance, and the load-balancer entry with role
        // 1. So -aci 2 with a database gives four entries, and without a database the request
        // carries external_mongo instead of the database entry.
        JSONObject o = new JSONObject();
        o.put("name", use_context.app_name);
        o.put("region", cluster_region);
        
        JSONArray prov = new JSONArray();
        o.put("provision", prov);
        
        if(include_db) {
            JSONObject db = new JSONObject();
            db.put("memory", dcm);
            db.put("role", "2");
            
            prov.add(db);
            
            
            
        }
        else {
            o.put("external_mongo" , "blank");
        }
        
        
        // A non-numeric -aci throws NumberFormatException out of this method.
        int total_app_instances = Integer.parseInt(aci);
        
        
        for(int i=0;i<total_app_instances;i++) {
            JSONObject app = new JSONObject();
            app.put("memory", acm);
            app.put("role", "4");
            
            prov.add(app);
        }
        
        
        JSONObject lb = new JSONObject();
        lb.put("role", "1");
        lb.put("memory", "16777216");
        prov.add(lb);
        
        
        
        
        CommandLineParser.PrintLineGap();
        
        System.out.println("Sending request to create cluster");
        
        CommandLineParser.PrintLineGap();
        
        String json_to_send = o.toJSONString();
        String prv_id = null;
        try {
            result = CommandLineParser.ExecCommandWithOutput(use_context,"launchcluster",json_to_send);
            JSONParser pp = new JSONParser();
            o = (JSONObject)pp.parse(result);
            
            prv_id = (String)o.get("id");
            
            
            System.out.println("Cluster request completed successfully - Awaiting provisioning to complete - This might take up to a minute");
            CommandLineParser.PrintLineGap();
            
            
        } catch (Exception e) {
            System.out.println("Failed to create cluster with error: " + e.getMessage());
            return false;
        }
        
        
        
        if(PollClusterProvisionStatus(use_context, prv_id) == false)
            return false;
        
        return true;
    }
    
    /**
     * The boolean result is not used; the interactive prompt goes on either way.
     */
    static void ProcessDeploy(String Command , Context use_context) throws IOException, InterruptedException {
        ArrayList<String> args = CommandLineParser.ParseArgs(Command);
        DeployCommand(args,use_context,true);
    }
    
    /**
     * Prints each domain with its TXT value and, where the reply has an s field, whether it is
     * validated; s equal to 1 counts as validated. Returns that count, which domains_route uses to
     * decide whether the load balancer needs refreshing. json-simple parses integers as Long,
     * which is why s is cast to long.
     */
    static int list_domains(JSONArray dset) {
        JSONObject d;
        int i = 0;
        long v;
        
        int t_validated = 0;
        
        for(i=0;i<dset.size();i++) {
            d = (JSONObject)dset.get(i);
            
            if(d.containsKey("s")) {
                v = (long) d.get("s");
                
                System.out.println((String) d.get("name"));
                System.out.println("\tTXT: " + (String) d.get("txt"));
                if(v==1) {
                    System.out.println("\tvalidated: true");
                    t_validated++;
                }
                else
                    System.out.println("\tvalidated: false");
            } else {
                
                System.out.println((String) d.get("name"));
                System.out.println("\tTXT: " + (String) d.get("txt"));
            }
        }
        CommandLineParser.PrintLineGap();
        return t_validated;
    }
    
    /**
     * Expects a reply of the form {"domains":[...]}.
     */
    static void list_domains(String result) throws ParseException
    {
        JSONParser p = new JSONParser();
        JSONObject o = (JSONObject)p.parse(result);
        list_domains((JSONArray)o.get("domains"));
    }
    
    
    
    /**
     * Handles the cdomain command: -i names the app, each -d adds a domain, and one action runs,
     * chosen in the order remove, validate, list, create. Values are not skipped in the scan; a
     * value token matches no switch and is passed over.
     */
    static void domains_route(Context use_context,String command) {
        if(command==null) {
            System.out.println("Not enough parameters");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        ArrayList<String> args = CommandLineParser.ParseArgs(command);
        
        ArrayList<String> client_domains = new ArrayList<String>();
        
        
        boolean is_validate_app_domains = false;
        boolean is_remove = false;
        boolean is_register_domains = false;
        boolean is_list_request = false;
        
        
        String value;
        
        StringBuilder str;
        
        
        for (int i = 0; i < args.size(); i++) {
            
            
            value = args.get(i);
            
            
            if (value.equals("-i")) {
                
                use_context.app_name = getParamValue(value,i,args);
                if(use_context.app_name==null)
                    return;
                
                
            } else if (value.equals("--create")) {
                
                is_register_domains = true;
                
                
            } else if (value.equals("--remove")) {
                is_remove = true;
            }
            else if(value.equals("--validate")) {
                is_validate_app_domains = true;
            }
            else if(value.equals("--list")) {
                is_list_request = true;
            }
            
            else if(value.equals("-d")) {
                
                value = getParamValue(value,i,args);
                if(value==null)
                    return;
                
                
                
                client_domains.add(value);
            }
            
        } // done scanning for parameters in command
        
        
        if(use_context.app_name=="" || use_context.app_name==null) {
            System.out.println("app name missing - use -i switch to specify the name of your app");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        if(is_remove) {
            
            if(client_domains.size()==0) {
                System.out.println("--remove expects one or more domains");
                return;
            }
            
            // Remove and create requests carry at most 32 domains, joined with commas into one
            // query value such as a.com,b.com.
            if(client_domains.size()>32) {
                System.out.println("--remove cannot send a request to the server with more than 32 domains");
                return;
            }
            
            str = new StringBuilder();
            
            
            str.append(client_domains.get(0));
            
            for(int i=1;i<client_domains.size();i++) {
                str.append(',').append(client_domains.get(i));
            }
            
            
            try {
                System.out.println("Sending request to create domains");
                CommandLineParser.PrintLineGap();
                
                String result = CommandLineParser.ExecGet(use_context,"rmdomain?cname=" + use_context.app_name + "&domains=" + str.toString());
                
                JSONParser p = new JSONParser();
                JSONObject o = (JSONObject)p.parse(result);
                
                JSONArray r_domains =  (JSONArray)o.get("removed");
                
                System.out.println("Domains removed by this request:");
                
                
                
                int total_validated = list_domains(r_domains);
                
                // The load balancer is refreshed only if a removed domain had been validated. The
                // cluster lists are fetched first because update_lb_config reads the first load
                // balancer, and any error there is ignored.
                if(total_validated>0) {
                    try {
                        CommandLineParser.GetClientClusters(use_context);
                        update_lb_config(use_context, true);
                    } catch (Exception e) {
                        
                    }
                }
                
            } catch (Exception e) {
                System.out.println("create domain request error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            
        }
        
        else if(is_validate_app_domains) {
            
            try {
                // The cluster lists are loaded before validating because a successful validation
                // refreshes the load balancer, which needs them.
                CommandLineParser.GetClientClusters(use_context);
            } catch (Exception e) {
                
                String the_err = e.getMessage();
                if (the_err.indexOf("not found") > -1) {
                    
                    
                    
                } else {
                    
                    
                    System.out.println("Failed to retrieve cluster details with error: " + e.getMessage());
                    CommandLineParser.PrintLineGap();
                    
                    return;
                    
                }
            }
            
            
            
            
            try {
                String result = CommandLineParser.ExecGet(use_context,"vdomains?cname=" + use_context.app_name);
                
                JSONParser p = new JSONParser();
                JSONObject o = (JSONObject)p.parse(result);
                
                boolean lb_update = false;
                
                // The reply may hold three groups; newly validated and already validated domains
                // both lead to a load-balancer refresh with domains.
                if(o.containsKey("validatedSuccessfully")) {
                    System.out.println("Successfully validated by this request:");
                    list_domains((JSONArray)o.get("validatedSuccessfully"));
                    lb_update = true;
                }
                
                if(o.containsKey("failedToValidate")) {
                    System.out.println("failed to validate by this request:");
                    list_domains((JSONArray)o.get("failedToValidate"));
                }
                
                if(o.containsKey("alreadyValidated")) {
                    System.out.println("Already validated domains:");
                    list_domains((JSONArray)o.get("alreadyValidated"));
                    lb_update = true;
                }
                
                if(lb_update)
                    update_lb_config(use_context, true);
                
            } catch (Exception e) {
                System.out.println("validate domains request error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            
        }
        
        
        else if(is_list_request) {
            try {
                String result = CommandLineParser.ExecGet(use_context,"ldomains?cname=" + use_context.app_name);
                System.out.println("found domains");
                list_domains(result);
            } catch (Exception e) {
                System.out.println("list domains request error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
            }
        }
        
        
        else if(is_register_domains) {
            
            if(client_domains==null || client_domains.size()==0) {
                System.out.println("-create expects one or more domains");
                return;
            }
            
            
            else if(client_domains.size()>32) {
                System.out.println("-create cannot send a request to the server with more than 32 domains");
                return;
            }
            
            str = new StringBuilder();
            
            
            str.append(client_domains.get(0));
            
            for(int i=1;i<client_domains.size();i++) {
                str.append(',').append(client_domains.get(i));
            }
            
            
            
            
            
            try {
                System.out.println("Sending request to create domains");
                CommandLineParser.PrintLineGap();
                
                // The reply lists the TXT records that the user publishes before running a
                // validation.
                String result = CommandLineParser.ExecGet(use_context,"rdomain?cname=" + use_context.app_name + "&domains=" + str.toString());
                
                System.out.println("Validate your domains using the below TXT records");
                list_domains(result);
                
                
            } catch (Exception e) {
                System.out.println("create domain request error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            
        }
        
        
        else {
            System.out.println("must either validate existing or create new domains");
            CommandLineParser.PrintLineGap();
        }
    }
    
    
    /**
     * Handles update: the first word picks the target, and only node is handled, setting the Node
     * version given by -v on every app container. The scan starts at index 1 because index 0 is
     * that target word.
     */
    static void app_redeploy(Context use_context,String command) {
        if(command==null) {
            System.out.println("Not enough parameters");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        ArrayList<String> args = CommandLineParser.ParseArgs(command);
        int i = 0;
        
        
        
        String value = null;
        
        
        String version = null;
        for (i = 1; i < args.size(); i++) {
            value = args.get(i);
            if (value.equals("-i")) {
                
                use_context.app_name = getParamValue(value,i,args);
                if(use_context.app_name==null)
                    return;
                
            }
            else if(value.equals("-v")) {
                
                version = getParamValue(value,i,args);
                if(version==null)
                    return;
            }
            
            
        }
        
        if(use_context.app_name=="" || use_context.app_name==null) {
            System.out.println("app name missing - use -i switch to specify the name of your app");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        
        
        if(args.get(0).equalsIgnoreCase("node")) {
            
            try {
                CommandLineParser.GetClientClusters(use_context);
                if (use_context.app_cluster==null || use_context.app_cluster.size()==0) {
                    System.out.println("app does not exist at rallerio : " + use_context.app_name);
                    CommandLineParser.PrintLineGap();
                    return;
                }
                
                
                String uri = "nvchange?nv=" + version + "&cname=" + use_context.app_name;
                
                
                
                
                for(i = 0;i<use_context.app_cluster.size();i++) {
                    
                    String result;
                    try {
                        result = CommandLineParser.ExecGet(use_context,uri,use_context.app_cluster.get(i));
                        System.out.println("Build result ok - " + result);
                        // The load balancer is refreshed after each container that accepted the
                        // change; the first failure stops the rest.
                        update_lb_config(use_context,false);
                    } catch (Exception e) {
                        System.out.println("Failed with error: " + e.getMessage());
                        CommandLineParser.PrintLineGap();
                        return;
                        
                    }
                    
                }
                
                
                
                
                
                
                
                
                
            } catch (Exception e) {
                System.out.println("failed to complete request with error: " + e.getMessage());
                CommandLineParser.PrintLineGap();
                return;
            }
            
            
            
        }
        else {
            System.out.println("parameter unknown: " + args.get(0));
            CommandLineParser.PrintLineGap();
            return;
        }
    }
    
    /**
     * Reads -i when present and prints the URL the server returns for the app; without -i, the
     * name left by an earlier command is used.
     */
    static void print_app_loc(Context use_context,String command) {
        
        if(command==null) {
            System.out.println("One or more missing parameters: [-i <your_app_name>]");
            return;
        }
        
        
        
        ArrayList<String> args = CommandLineParser.ParseArgs(command);
        String value = null;
        
        
        
        for(int i=0;i<args.size();i++) {
            
            value = args.get(i);
            
            if(value.equals("-i")) {
                
                use_context.app_name = getParamValue(value,i,args);
                if(use_context.app_name==null)
                    return;
                
                
            }
            
        }
        
        
        try {
            
            String result = CommandLineParser.ExecGet(use_context,"clienturl?cname=" + use_context.app_name);
            System.out.println(result);
            
        } catch (Exception e) {
            System.out.println("Failed to retrieve cluster details with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
        }
    }
    
    
    
    /**
     * Prints the host part of each load-balancer endpoint, cut at the first colon, so lb1:8080
     * prints lb1; with no load balancer nothing is printed.
     */
    static void print_lb_ip(Context use_context,String Command) {
        
        if(Command==null) {
            System.out.println("One or more missing parameters: [-i <your_app_name>]");
            return;
        }
        
        ArrayList<String> args = CommandLineParser.ParseArgs(Command);
        String value = null;
        
        
        
        for(int i=0;i<args.size();i++) {
            
            value = args.get(i);
            
            if(value.equals("-i")) {
                
                use_context.app_name = getParamValue(value,i,args);
                if(use_context.app_name==null)
                    return;
                
                
            }
            
        }
        
        
        try {
            CommandLineParser.GetClientClusters(use_context);
        } catch (Exception e) {
            System.out.println("Failed to retrieve cluster details with error: " + e.getMessage());
            CommandLineParser.PrintLineGap();
            return;
        }
        
        if(use_context.lb_cluster==null || use_context.lb_cluster.size()<=0)
            return;
        
        
        int ii = 0;
        
        for(int i=0;i<use_context.lb_cluster.size();i++) {
            value = use_context.lb_cluster.get(i);
            ii = value.indexOf(':');
            if(ii>-1)
                value = value.substring(0,ii);
            System.out.println(value);
        }
        
        CommandLineParser.PrintLineGap();
        
    }
    
    /**
     * Posts email, password and the agent CLI; a reply with a non-zero ok means success, otherwise
     * its err text is printed. Any exception, a reply without ok included, returns false.
     */
    static boolean Login(Context use_context) {
        JSONObject o = new JSONObject();
        o.put("email", use_context.user);
        o.put("pass", use_context.pass);
        o.put("agent", "CLI");
        
        try {
            String value = CommandLineParser.ExecLoginCommand(use_context, o.toJSONString());
            JSONParser p = new JSONParser();
            o = (JSONObject)p.parse(value);
            if(((Long)o.get("ok"))!=0) {
                
                return true;
                
            }
            
            System.out.println((String)o.get("err"));
            return false;
            
        } catch (Exception e) {
            System.out.println("Failed while loging in with error: " + e.getMessage());
            return false;
        }
        
    }
    
    /**
     * Errors are ignored, so exit and logout go ahead either way.
     */
    static void LogOut(Context use_context) {
        try {
            CommandLineParser.ExecCommand(use_context, "clogout" , false);
        } catch (Exception e) {
        }
    }
    
    
    
    /**
     * Any cstatus request that completes without an exception counts as signed in.
     */
    static boolean IsLoggedIn(Context use_context) {
        try {
            CommandLineParser.ExecGet(use_context,"cstatus");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    
    // One reader for the program's life: a reader buffers ahead, so a new one per call would lose piped lines.
    private static final BufferedReader input_reader = new BufferedReader(new InputStreamReader(System.in));
    
    /**
     * Uses the console when one is attached, otherwise the shared reader, so piped input works
     * too; returns null at end of input.
     */
    private static String readLine() throws IOException {
        if ( System.console() != null ) {
            return System.console().readLine();
        }
        
        return input_reader.readLine();
    }
    
    /**
     * A console reads without echo; piped input has no console, so the password is read as a plain
     * line.
     */
    private static char[] readPassword() throws IOException {
        if ( System.console() != null ) {
            return System.console().readPassword();
        }
        
        return readLine().toCharArray();
    }
    
    
    
    
    
    
    /**
     * One-shot mode for scripts: deploy -u <email> -p <password> followed by ordinary deploy
     * switches. Every path with arguments ends in System.exit, with 0 on success and 1 on failure.
     * main therefore reaches its prompt only with no arguments, or when an IOException or
     * InterruptedException escapes from here.
     */
    static void SingleCommandDeploy(String[] args) throws IOException, InterruptedException  {
        
        
        if (args.length <= 0) {
            
            System.out.println("No command line arguments");
            CommandLineParser.PrintLineGap();
            return;
        }
        
        if (args[0].equalsIgnoreCase("deploy")) {
            
            ArrayList<String> d = new ArrayList<String>(args.length);
            
            final Context the_context = new Context();
            
            
            for (int i = 0; i < args.length; i++) {
                // -u and -p are taken out of the list; everything else, the deploy word included,
                // goes to DeployCommand, which passes over that word.
                if(args[i].equalsIgnoreCase("-p")) {
                    if(i + 1 >= args.length) {
                        System.out.println(__expecting_switch_value + args[i]);
                        System.exit(1);
                    }
                    i++;
                    the_context.pass = args[i];
                }
                else if(args[i].equalsIgnoreCase("-u")) {
                    if(i + 1 >= args.length) {
                        System.out.println(__expecting_switch_value + args[i]);
                        System.exit(1);
                    }
                    i++;
                    the_context.user = args[i];
                    
                    
                }
                else {
                    d.add(args[i]);
                }
                
            }
            
            if(the_context.pass==null || the_context.pass.length()==0 || the_context.user==null || the_context.user.length()==0) {
                System.out.println("Expecting login credentials -u <email> -p <password>");
                System.exit(1);
            }
            
            
            if(Login(the_context)==false) {
                
                
                System.out.println("Failed to login user: " + the_context.user);
                System.exit(1);
            }
            
            
            // Run non-interactively, so an app without containers fails instead of prompting; the
            // session is logged out before exiting in both outcomes.
            if(DeployCommand(d, the_context, false)==false) {
                System.out.println("Not ok");
                LogOut(the_context);
                System.exit(1);
                return;
            }
            
            System.out.println("ok");
            LogOut(the_context);
            System.exit(0);
        }
        else if(args[0].equals("help") || args[0].equals("--help") || args[0].equals("-help")) {
            System.out.println("RalleRio single command deploy: deploy -u <email> -p <password> -i <appname> ...");
            System.exit(0);
        }
        
        
        else {
            System.out.println("Unknown command: " + args[0]);
            System.exit(1);
        }
        
        
        
    }
    
    /**
     * Runs SingleCommandDeploy first, then an interactive session. An outer loop asks for
     * credentials until a login works, and an inner loop reads one command per line until exit,
     * end of input, or logout, which returns to the login prompt.
     */
    public static void main(String[] args) {
        
        try {
            SingleCommandDeploy(args);
        } catch (IOException | InterruptedException e1) {
        }
        
        
        
        final StringBuilder buffer = new StringBuilder();
        
        buffer.append("Usage [Command] [Parameters]\r\n")
        .append("\r\n\t[Commands] := \r\n")
        .append("\t\tdeploy\t: Deploy new or update application binaries and static files\r\n")
        .append("\r\n\t\thelp\t: Display this message. \r\n")
        .append("\r\n\t\tcdomain\t: Specify your custom domains. Use the -d switch to specify your domains\r\n")
        .append("\r\n\t\tmyip\t: Retrieve the ip address of the load balancer assigned to your app\r\n")
        .append("\r\n\t\tmyurl\t: Retrieve a valid url from which you can access your deployed app\r\n")
        .append("\r\n\t\twhere\t: Display the current working directory from which your application build and all other files will be sourced from\r\n")
        .append("\r\n\t\tswdir\t: Set the current working directory for your application build and all other files\r\n")
        .append("\r\n\t\tcwdir\t: If setdir was previously called, this command undoes it. The current working directory is retrieved from the terminal\r\n")
        .append("\r\n\t[Parameters] := \r\n")
        .append("\t\t-i\t: Specify the name of the cluster to deploy application to. This is the name you specified in the  rallerio web console\r\n")
        .append("\r\n\t\t-d\t: Specify a valid domain name for your application\r\n")
        .append("\r\n\t\t-e\t: Specify the name of the env.json file in the current working directory\r\n")
        .append("\r\n\t\t-template parse\t: Renew your parse server instance with new keys. All cloud code previously deployed will be deleted. eg: deploy -i my_parse_app -template parse\r\n")
        .append("\r\n\t\t-meteorsettings\t: Specify the name of the settings.json file in the current working directory\r\n")
        .append("\r\n\t\t-ms\t: Files to skip when minifying assets. Only relevant when the --minify flag is used. This switch can be specified multiple times\r\n")
        .append("\r\n\t\t--statics\t: Use flag with deploy command to upload your static files to the load balancer. All files in the current working directory and sub folders are considered as static files\r\n")
        .append("\r\n\t\t--minify\t: Use flag with deploy command to minify all .css and .js files before uploading. Files in the working directory are not changed. Files ending with .min.js and .min.css are considered minified already\r\n")
        .append("\r\n\t\t--ssl\t\t: Request an ssl certificate for your currently configured domains\r\n")
        .append("\r\n\t\t--ccode\t\t: Deploy parse server cloud code\r\n")
        .append("\r\n\t\t--region\t\t: specify a valid region (US,EU) to host your application containers\r\n")
        .append("\r\n\t\t--config\t: Upload either the asset.json, env.json file\r\n")
        ;
        
        
        
        final String help = buffer.toString();
        
        final Context the_context = new Context();
        
        int space_index = 0;
        
        
        // The Context is registered as a shutdown hook and runs when the JVM exits;
        // addShutdownHook takes a Thread, so Context extends Thread.
        Runtime.getRuntime().addShutdownHook(the_context);
        
        String input = null;
        String cmd = null;
        
        
        while (true) {
            
            
            
            
            System.out.println("[?] Enter your email address and then press enter");
            System.out.println("[?] Enter your password and then press enter");
            
            
            
            try {
                
                the_context.user = readLine();
                
                the_context.pass = new String(readPassword());
                
            } catch (Exception err) {
                System.out.println("Failed while reading input with error: " + err.getMessage());
                System.out.println("Existing");
                return;
            }
            
            
            System.out.println("Validating credentials");
            
            try {
                if(Login(the_context)==false) {
                    
                    
                    System.out.println("Failed to login user: " + the_context.user);
                    
                    continue;
                }
            } catch (Exception err) {
                System.out.println("Validating credentials");
            }
            
            
            System.out.println("[\u0a99] Signed in as: " + the_context.user);
            
            
            while (true) {
                input = null;
                cmd = null;
                
                try {
                    input = readLine();
                } catch (Exception err) {
                    
                    return;
                }
                
                // End of input ends the session and the program.
                if(input==null)
                    return;
                
                
                // The first space splits the command word, lowercased, from the rest of the line,
                // which is passed on untouched; with no space the handler gets null.
                space_index = input.indexOf(' ');
                
                if (space_index != -1) {
                    cmd = input.substring(0, space_index).toLowerCase();
                    input = input.substring(space_index + 1);
                } else {
                    cmd = input.toLowerCase();
                    input = null;
                }
                
                
                if (cmd.equals("deploy")) {
                    
                    try {
                        ProcessDeploy(input,the_context);
                    } catch (Exception e1) {
                        
                        System.out.println("Error in deploy function: " + e1.getMessage());
                    }
                    
                }
                
                else if (cmd.equals("migrate")) {
                    try {
                        migrateApp(the_context, input);
                    } catch (Exception e) {
                        
                    }
                }
                
                else if (cmd.equals("myip")) {
                    print_lb_ip(the_context,input);
                }
                
                else if (cmd.equals("myurl")) {
                    print_app_loc(the_context,input);
                }
                
                else if (cmd.equals("cdomain")) {
                    domains_route(the_context,input);
                }
                
                
                
                else if (cmd.equals("update")) {
                    app_redeploy(the_context, input);
                } else if (cmd.equals("help") || cmd.equals("--help")) {
                    System.out.println(help);
                }
                
                else if (cmd.equals("where")) {
                    
                    if(the_context.working_dir==null) {
                        System.out.println(System.getProperty("user.dir"));
                    } else {
                        System.out.println(the_context.working_dir);
                    }
                    
                }
                
                else if (cmd.equals("swdir")) {
                    // swdir stores the rest of the line as given, and DeployCommand adds the
                    // trailing separator; swdir with no argument clears the setting, just as cwdir
                    // does.
                    the_context.working_dir = input;
                }
                
                else if (cmd.equals("cwdir")) {
                    the_context.working_dir = null;
                }
                
                else if(cmd.equals("exit")) {
                    LogOut(the_context);
                    System.out.println("Bye");
                    return;
                    
                }
                
                else if(cmd.equals("logout")) {
                    // logout clears the credentials and token, then breaks to the outer loop for a
                    // fresh sign-in.
                    LogOut(the_context);
                    the_context.user=null;
                    the_context.pass=null;
                    the_context.access_token = null;
                    break;
                }
                
                 else {
                    System.out.println("Unknown command specified: " + cmd);
                }
                
            }
            
            
            
            
        }
        
        
        
    }
    
}

/*
 * Deletes every empty directory under a fixed root, including the root itself if it ends up empty.
 * It works bottom-up, so folders emptied by removing their subfolders are also removed in the same
 * pass.
 */
package p2download.tool;

import cn.hutool.core.io.FileUtil;

import java.io.File;

public class EmptyFolderCleaner {
    
    public static void main(String[] args) {
        // 定义根目录路径
        String rootPath = "E:\\capella-arm\\p2download\\repository";
        // 调用方法进行遍历和删除空文件夹
        cleanEmptyFolders(new File(rootPath));
    }
    
    private static void cleanEmptyFolders(File folder) {
        if (folder.isDirectory()) {
            // 递归遍历子文件夹
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Children are cleaned before the emptiness check: for a/b with b empty, b
                        // is removed first and then a is found empty too. A folder holding any
                        // file is kept.
                        cleanEmptyFolders(file);
                    }
                }
            }
            
            // 检查当前文件夹是否为空
            if (folder.listFiles().length == 0) {
                boolean deleted = FileUtil.del(folder);
                if (deleted) {
                    System.out.println("删除空文件夹：" + folder.getAbsolutePath());
                } else {
                    System.out.println("无法删除空文件夹：" + folder.getAbsolutePath());
                }
            }
        }
    }
}

package com.norvivex.recorder.models;

import java.io.File;

public class FileAccessManager {

    /**
     * Получить файл по идентификатору
     * @param fileId - идентификатор файла
     * @return - найденный файл или null, если файла нет
     */
    public static File getFile(String fileId) {
        // The id is appended straight to the temp directory path with no separator, so it must
        // include any leading separator the platform's tmpdir lacks.
        File file = new File(System.getProperty("java.io.tmpdir") + fileId);
        if(!file.exists()){
            return null;
        }

        return file;
    }

    /**
     * Удалить файл по идентификатору
     * @param fileId - идентификатор файла
     */
    public static void removeFile(String fileId){
        File file = new File(System.getProperty("java.io.tmpdir") + fileId);
        if(file.exists()){
            // The result of delete() is ignored, so a failed removal goes unreported.
            file.delete();
        }
    }

    /**
     * Сохранить файл на хранении
     * @param fileId - идентификатор файла
     * @param fileFullName - полный путь к файлу
     */
    public static void putFile(String fileId, String fileFullName) {

    }
}

/*
 * Lets the user browse the device's storage, pick a CSV file and return its absolute path to the
 * calling activity. onCreate asks for storage permission. Once permission is granted, the list
 * opens at the folder of the last chosen file, or at /sdcard/ if no file was chosen yet. browseTo
 * either lists a folder through fill or, for a file, asks the user to confirm the choice. fill
 * builds two parallel lists, one shown in the ListView and one holding paths, and the item click
 * listener maps a row back to its path. The chosen file's name and path are saved in the
 * APP_SETTINGS preferences before the result is returned.
 */
package com.example.android.dataterminalcollection;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManager extends AppCompatActivity {
    private TextView titleManager;
    /**
     * Holds absolute paths, or "..", in the same order as directoryEntries, so one ListView
     * position indexes both lists.
     */
    private List<String> pathDirectories = new ArrayList<String>();
    ArrayList<FileManagerLineView> directoryEntries = new ArrayList<FileManagerLineView>();
    /**
     * Only browseTo changes this, and only when it opens a folder. upOneLevel and fill read it.
     */
    private File currentDirectory = new File("/");
    SharedPreferences mSharedPref;
    /**
     * Preference keys under which the chosen file's name and path are stored.
     */
    final String NAME_FILES="Имя файла";
    final String NAME_PATH="Путь к файлу";
    /**
     * Intent extra key that carries the chosen file's absolute path in the result.
     */
    public static final String THIEF="com.example.android.dataterminalcollection.THIEF";
    /**
     * Kept so that inner listeners can build dialogs on this activity.
     */
    final Context context = this;
    ListView listView;

    private static final int STORAGE_PERMISSION_CODE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_file_manager);
        Environment.getExternalStorageDirectory();
        // Browsing starts either here through checkPermission or, when a permission request is
        // needed, from onRequestPermissionsResult.
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so after the user returns from the settings screen the Snackbar
        // shows again until all-files access is granted.
        permissionForFullAccessToFiles();
    }

    public void checkPermission(String permission, int requestCode)                  // Проверка разрешения системы на доступ к файлам устройства
    {
        File yourDir = new File("/sdcard/");
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        // The empty default marks a first launch, when no file has been chosen yet.
        String value = mSharedPref.getString(NAME_PATH, "");
        // проверить, предоставлено ли разрешение
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
        {
            // запросите разрешение
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        else    // разрешение предоставлено
            {
                if (value.equals("")) // Если путь файла в памяти пустой (приложение запущено впервые), то открываем "/sdcard/";
                {
                    browseTo(yourDir);
                }
                else                 // если значение не пустое, то открываем папку файла из предыдущего сеанса работы c приложением
                {
                    File valuePath = new File(value);
                    // The saved value is a file path, so its parent folder is opened. For example,
                    // "/sdcard/Download/stock.csv" opens "/sdcard/Download".
                    browseTo(new File(valuePath.getParent()));
                }
            }
    }

    private void permissionForFullAccessToFiles()
    {
        // Applies only on Android 11 (API 30) and later. On earlier versions nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!Environment.isExternalStorageManager()) // проверяем версию Android 11(API 30) и есть ли доп разрешение
            {
                // Выводим сообщение с просьбой предоставления разрешения работы с файлами
                Snackbar.make(findViewById(android.R.id.content),"Требуется доп. разрешение!",
                        Snackbar.LENGTH_INDEFINITE).setAction("Перейти", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = Uri.parse("package:com.example.android.dataterminalcollection");
                            // Opens the all-files access screen for this package. If that throws,
                            // the catch opens the general all-files access screen instead.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                            startActivity(intent);
                            }
                        catch (Exception e)
                            {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            }
                    }
                }).show();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)    // Обработка ответа пользователя на запрос доступа к файлам
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        File yourDir = new File("/sdcard/");
        if (requestCode == STORAGE_PERMISSION_CODE)
        {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and closes this screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "Пользователь нажал \"Разрешить\"", Toast.LENGTH_SHORT).show();
                // After a fresh grant the saved path is not read, so browsing starts at /sdcard/.
                browseTo(yourDir);
            }
            else
                {
                    Toast.makeText(this, "Пользователь нажал \"Запретить\"", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    private void upOneLevel()               // Переход назад для отображения предыдущей папки
    {
        // Does nothing at the filesystem root, whose parent is null.
        if(currentDirectory.getParent() != null)
            browseTo(currentDirectory.getParentFile());
    }

    private void browseTo(final File aDirectory)        // Метод прохода на внутрь папки или выбора файла записи данных
    {
        // Loaded again here because the confirm listener below writes the chosen path through it.
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        if (aDirectory.isDirectory())           // Если выбрали папку, то запоминаем её как текущую и отображаем содержимое
        {
            this.currentDirectory = aDirectory;
            // listFiles returns null for a folder that cannot be read. fill then fails inside its
            // try block and falls back to /sdcard/.
            final File[] f = aDirectory.listFiles();
            fill(f);
            titleManager = findViewById(R.id.title_manager);
            titleManager.setText(aDirectory.getAbsolutePath());         // Выводим путь название папки/каталога/диска и путь в заголовок
        }

        else    // иначе (если файл) - создаем диалоговое окно для подтверждения выбора этого файла
            {
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The test is a case-sensitive substring match: "stock.csv" and
                        // "stock.csv.bak" pass, but "STOCK.CSV" does not. After the warning the
                        // file manager stays open for another choice.
                        if (!aDirectory.getName().contains(".csv")) // если в строке выбраного файла имени файла нет ".csv" выводим диалоговое окно
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Внимание!").setMessage("Расширение файла: " + "\"" + aDirectory.getName() + "\"" + " не соответствует формата (CSV)");
                            alert.setCancelable(false).setPositiveButton("\u041eK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alertDialog = alert.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                        else
                        {
                            SharedPreferences.Editor mEditor = mSharedPref.edit();  //записываем в память устройства путь к файлу
                            mEditor.putString(NAME_FILES, aDirectory.getName());
                            mEditor.putString(NAME_PATH, aDirectory.getAbsolutePath());
                            // commit writes synchronously, so the path is stored before finish
                            // ends the activity.
                            mEditor.commit();

                            Intent answerIntent = new Intent();             // создания интента
                            answerIntent.putExtra(THIEF,aDirectory.getAbsolutePath());
                            // The caller reads the path from the THIEF extra of this result.
                            setResult(RESULT_OK, answerIntent);
                            finish();
                        }

                    }
                };
                DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                };
                new AlertDialog.Builder(FileManager.this)
                        .setTitle("Подтверждение")
                        .setMessage("Хотите выбрать файл: " + "\"" + aDirectory.getName() + "\"" + "?")
                        .setPositiveButton("Да", okButtonListener)
                        .setNegativeButton("Нет", cancelButtonListener)
                        .setCancelable(false)
                        .show();
            }
    }


    private void fill(File[] files) {               // Метод заполнения ListView названиями папок, дисков и их путей
        try {
            directoryEntries.clear();
            pathDirectories.clear();
            // сортировка: папки идут перед файлами, далее по имени

            Arrays.sort(files, (f1, f2) -> {
                // Folders sort before files. Within each group, File.compareTo orders by full
                // path, which for entries of one folder is the same as ordering by name.
                if (f1.isDirectory() && !f2.isDirectory())
                {
                    return -1;
                }
                else if (!f1.isDirectory() && f2.isDirectory())
                {
                    return 1;
                }
                else
                    {
                    return f1.compareTo(f2);
                }
            });

            // For the root folder getParent returns null and this call throws, so the catch block
            // handles "/". Folders directly under "/" get no ".." row, so the list never leads
            // back up to the root.
            if (currentDirectory.getParent().equals("/"))
            {
                for (File f : files) {
                    if(f.isDirectory())
                    {
                        directoryEntries.add(new FileManagerLineView(R.drawable.ic_baseline_folder_48_my, f.getName()));
                    }
                    else
                    {
                        directoryEntries.add(new FileManagerLineView(R.drawable.ic_baseline_insert_drive_file_48_my, f.getName()));
                    }
                    pathDirectories.add(f.getAbsolutePath());
                }
            }

            else    // Если это не тот случай, когда в родитель = "/", то отрисовываем новый лист отображения директории
                {
                if(currentDirectory.getParent() != null) // Если у текущего каталога есть родитель, добавляем пункт перехода вверх
                {
                    directoryEntries.add(new FileManagerLineView(R.drawable.ic_baseline_folder_48_my, ".."));
                }
                // A null parent would already have thrown above, so the parent check always passes
                // here. Both lists therefore gain "..", and each row position still matches its
                // path.
                pathDirectories.add("..");

                for(File f : files)
                {
                    if (f.isDirectory())
                    {
                        directoryEntries.add(new FileManagerLineView(R.drawable.ic_baseline_folder_48_my, f.getName()));
                    }
                    else
                        {
                            directoryEntries.add(new FileManagerLineView(R.drawable.ic_baseline_insert_drive_file_48_my, f.getName()));
                        }
                    pathDirectories.add(f.getAbsolutePath());
                }}

            // A new adapter and click listener are set on every fill, which replaces the previous
            // folder's rows.
            FileManagerAdapter fileManagerAdapter =new FileManagerAdapter(this,R.layout.list_filemanager_item, directoryEntries);
            listView=findViewById(R.id.list_view_file_manager);
            listView.setAdapter(fileManagerAdapter);
            listView.setOnItemClickListener(itemClickListener);

        }
        catch (Exception e)     //Исключение, которое выбрасывается при попытке открыть системный каталог
            {
            // Every exception in the listing ends up here, including the null array from an
            // unreadable folder and the root-folder case.
            Toast.makeText(FileManager.this, "Входить в системный каталог \"" + currentDirectory.getName() + "\" запрещено ОС Андроид", Toast.LENGTH_SHORT).show();
            final File yourDir = new File("/sdcard/");
            // When the fallback folder itself can't be listed, the screen stays where it is
            // instead of trying it again and again.
            if (!yourDir.equals(currentDirectory))
                browseTo(yourDir);
            }
    }

    /**
     * selectionRowID is the ListView position. It indexes pathDirectories because fill adds to
     * both lists in the same order.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int selectionRowID, long id) {

            String selectedFileString = pathDirectories.get(selectionRowID);
            if (selectedFileString.equals(".."))
            {
                upOneLevel();
            }
            else
                {
                File clickedFile = new File(selectedFileString);
                browseTo(clickedFile);
                }
        }
    };
}

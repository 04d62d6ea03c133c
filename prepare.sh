command -v aapt>/dev/null||{ apt-get update&&apt-get install -y aapt android-framework-res;}
repo=~/.m2/repository pom=$repo/generated/versions/1.0/versions-1.0.pom gen=.generated
parent(){ echo "<project><modelVersion>4.0.0</modelVersion><groupId>generated</groupId><artifactId>versions</artifactId><version>1.0</version><packaging>pom</packaging><dependencyManagement><dependencies>"
find $repo/androidx $repo/org/jetbrains/kotlinx -name *.pom -exec cat {} + 2>&-|tr -d ' \t\r\n'|grep -o '<groupId>\(androidx\|org.jetbrains.kotlinx\)[^<]*</groupId><artifactId>[^<]*</artifactId><version>[0-9][^<]*'|sort -uV|awk -F'[<>]' '{v[$3$7]=$0}END{for(k in v)print"<dependency>"v[k]"</version></dependency>"}'|sort;echo '</dependencies></dependencyManagement></project>';}
mkdir -p ${pom%/*} $gen;parent>$pom
for try in {1..8};do
mvn -B dependency:resolve>$gen/log&&parent|cmp -s - $pom&&break
find $repo/androidx -name *.pom -exec sed -i 's#<type>aar</type>##;s#\[\([^],]*\)\]#\1#' {} +;parent>$pom
jars=`grep ERROR $gen/log|grep -o 'androidx[^ ,:]*:[^ ,:]*:jar:[0-9][^ ,:]*'|sort -u`;[ "$jars" ]||continue
sed 's/:jar:\(.*\)/:\1:aar/'<<<"$jars"|xargs -P4 -I% mvn -B -q dependency:get -Dtransitive=false -Dartifact=%>/dev/null
for id in $jars;do IFS=: read grp art typ ver<<<$id;file=$repo/${grp//.//}/$art/$ver/$art-$ver;[ -f $file.aar ]&&{ unzip -p $file.aar classes.jar>$file.jar||cp $file.aar $file.jar;};done;done
rm -rf $gen/{aar,classes};mkdir -p $gen/{aar,classes/com/android/tools};res= pkgs= num=0
for id in `grep -o '[^ ]*:jar:[^ ]*' $gen/log`;do IFS=: read grp art typ ver scope<<<$id;file=$repo/${grp//.//}/$art/$ver/$art-$ver.aar;[ -f $file ]||continue;dir=$gen/aar/$((num++))
unzip -qo $file 'res/*' AndroidManifest.xml -d $dir;[ -d $dir/res ]&&res="$res -S $dir/res";pkgs=$pkgs:`grep -o 'package="[^"]*' $dir/AndroidManifest.xml|cut -c10-`;done
sed -i 's/<id /<item type="id" /g;/android:lStar/d' $gen/aar/*/res/values*/*.xml
aapt p -fm --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages ${pkgs#:} -J $gen/classes -F $gen/resources.apk||exit 1
printf "android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=$gen/resources.apk">$gen/classes/com/android/tools/test_config.properties
javac -d $gen/classes `find $gen/classes -name *.java`
